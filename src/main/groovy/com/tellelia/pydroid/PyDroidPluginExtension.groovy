/*
 * The pydroid { } block of a build script: the app's package, version and name.
 */
package com.tellelia.pydroid

class PyDroidPluginExtension {
    String appPackage
    String appVersion
    String appName
}
