// Removes popups and overlays from a loaded section page and lets the page scroll again.
// Injected after every page load (and once more shortly after), so it must be safe to run twice.
(function () {
    var names = /cookie|consent|gdpr|popup|modal|overlay|newsletter|interstitial|backdrop/i;
    var viewportArea = window.innerWidth * window.innerHeight;

    // Well-known consent banners, wherever they sit
    document.querySelectorAll('#onetrust-consent-sdk, #CybotCookiebotDialog, #didomi-host, .fc-consent-root, .qc-cmp2-container')
        .forEach(function (element) { element.remove(); });

    // Fixed elements named like a popup, or covering most of the screen above the page
    document.querySelectorAll('body *').forEach(function (element) {
        if (element === document.body || !document.body.contains(element)) return;
        var style = window.getComputedStyle(element);
        if (style.position !== 'fixed') return;
        var named = names.test(element.id + ' ' + element.getAttribute('class')) ||
            element.getAttribute('role') === 'dialog' || element.getAttribute('aria-modal') === 'true';
        var rect = element.getBoundingClientRect();
        var covering = (parseInt(style.zIndex, 10) || 0) >= 1000 && rect.width * rect.height >= viewportArea / 2;
        if (named || covering) element.remove();
    });

    // Scrolling, as the popups had locked it
    [document.documentElement, document.body].forEach(function (element) {
        element.classList.remove('modal-open', 'no-scroll', 'noscroll', 'overflow-hidden');
        var style = window.getComputedStyle(element);
        if (style.overflowY === 'hidden') element.style.setProperty('overflow-y', 'auto', 'important');
        if (style.position === 'fixed') element.style.setProperty('position', 'static', 'important');
    });
})();
