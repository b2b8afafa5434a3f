/*
 * Declares an empty class with no fields or methods.
 */
package ai.meldavex.app.maker.viewer

class ConfigurationExternalSyntheticBackport0 {
}
