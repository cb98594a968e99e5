/*
 * Turns a Gradle project into an Android app build whose sources all come from a
 * python-for-android distribution generated under build/pydroid. Applying it registers the pydroid
 * extension, applies the Android plugin and points every main source set at dist/auto. It then
 * adds a task chain: p4a setup, distribution, packing the code into gzip tars in assets, copying
 * res, and running build.py. Because preBuild depends on app, an ordinary Android build runs the
 * whole chain first.
 */
package com.tellelia.pydroid

import com.tellelia.pydroid.tasks.DistributionTask
import com.tellelia.pydroid.tasks.PythonForAndroidSetup
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.Exec
import org.gradle.api.tasks.bundling.Tar

class PyDroidPlugin implements Plugin<Project> {
    /**
     * Reads the root project's local.properties, which must exist; ndk.ver and sdk.ver fall back
     * to r10c and 19, while a missing ndk.dir or sdk.dir maps to null in the returned environment.
     */
    Map<String, String> getEnvVars(Project project) {
        Properties properties = new Properties()
        project.rootProject.file('local.properties').withDataInputStream { properties.load(it) }
        def ndkDir = properties.getProperty('ndk.dir')
        def ndkVer = properties.getProperty('ndk.ver') ?: 'r10c'
        def sdkDir = properties.getProperty('sdk.dir')
        def sdkVer = properties.getProperty('sdk.ver') ?: '19'
        return [
                ANDROIDNDK: ndkDir, ANDROIDNDKVER: ndkVer,
                ANDROIDSDK: sdkDir, ANDROIDAPI: sdkVer]
    }

    @Override
    void apply(Project project) {
        // Every generated file lives under build/pydroid; distDirStr is the canonical dist/auto
        // path used in the source set strings below.
        def tempDir = project.file("$project.buildDir/pydroid")
        def p4aDir = new File(tempDir, 'pydroid-p4a')
        def distDir = new File(p4aDir, 'dist/auto')
        def distDirStr = distDir.canonicalPath
        project.extensions.create('pydroid', PyDroidPluginExtension)

        project.configure(project) {
            apply plugin: 'android'

            dependencies {
                compile 'com.android.support:support-v4:18.0.+'
                compile 'com.android.support:appcompat-v7:20.+'
            }

            android {
                compileSdkVersion 19
                buildToolsVersion '21.1.2'

                defaultConfig {
                    applicationId project.pydroid.appPackage
                    minSdkVersion 13
                    // This reads the Gradle project property sdk.ver, not the local.properties
                    // value that getEnvVars uses.
                    targetSdkVersion project.properties['sdk.ver']
                    versionCode 1
                    versionName '1.0'
                }

                // These directories are filled only once distribution and app have run, which the
                // preBuild dependency at the end guarantees.
                sourceSets.main {
                    manifest.srcFile "$distDirStr/AndroidManifest.xml"
                    java.srcDirs = ["$distDirStr/src"]
                    jniLibs.srcDir "$distDirStr/libs"
                    res.srcDirs = ["$distDirStr/res"]
                    resources.srcDirs = ["$distDirStr/src"]
                    assets.srcDirs = ["$distDirStr/assets"]
                    renderscript.srcDirs = ["$distDirStr/src"]
                    aidl.srcDirs = ["$distDirStr/src"]
                }
            }
        }

        // Downloads and unpacks the Python sources into the temp dir
        project.task('hostpython') {
            def pyVersion = '2.7.2'
            def pyDir = new File(tempDir, "Python-$pyVersion")
            // Declaring the unpacked directory as an output lets Gradle track what this task
            // produces.
            outputs.dir pyDir
            doLast {
                pyDir.mkdirs()
                ant.get(
                        src: "https://python.org/ftp/python/$pyVersion/Python-${pyVersion}.tar.bz2",
                        dest: "$tempDir/python-${pyVersion}.tar.bz2")
                ant.untar(src: "$tempDir/python-${pyVersion}.tar.bz2", compression: 'bzip2', dest: tempDir)
            }
        }

        project.task(type: PythonForAndroidSetup, 'p4a') {
            outputDir = p4aDir
        }

        // The mustRunAfter ordering lets rebuild clean before regenerating, since dependsOn alone
        // fixes no order between sibling tasks.
        project.task (type: DistributionTask, dependsOn: 'p4a', 'distribution') {
            mustRunAfter('cleanDistribution', 'p4a')
            delegate.p4aDir = p4aDir
        }

        project.task(dependsOn: 'distribution', type: Tar, 'privateTar') {
            from(new File(distDir, 'private'))
            destinationDir(new File(distDir, 'assets'))
            archiveName 'private.mp3'
            compression 'gzip'
        }

        project.task (dependsOn: 'distribution', type: Tar, 'publicTar') {
            // Only .py files from the project's own src folder and its subfolders are packed, while
            // privateTar packs the distribution's private folder.
            from(new File(project.rootDir, 'src'))
            destinationDir(new File(distDir, 'assets'))
            archiveName 'public.mp3'
            include '**/*.py'
            compression 'gzip'
        }

        project.task (dependsOn: ['publicTar', 'privateTar'], 'codetar') { }

        project.task (dependsOn: 'distribution', type: Copy, 'copyResources') {
            def resDir = new File(project.rootDir, 'res')
            def outputDir = new File(distDir, 'res')
            inputs.dir resDir
            outputs.dir outputDir
            from(resDir)
            include '**/*'
            into(outputDir)
        }

        // Runs build.py inside dist/auto with the NDK and SDK environment from local.properties.
        project.task (dependsOn: ['distribution', 'codetar', 'copyResources'], type: Exec, 'app') {
            mustRunAfter('cleanApp')
            inputs.dir project.rootDir.absolutePath
            outputs.dir distDir
            workingDir(distDir)

            // Makes the distribution's .py scripts executable so ./build.py can be started
            // directly.
            doFirst {
                ant.chmod(perm: "u+x") {
                    fileset(dir: distDir) {
                        include(name: "**.py")
                    }
                }
            }

            environment(getEnvVars(project))
            // The arguments are built after evaluation because appVersion, appName and appPackage
            // are set in the build script after this plugin is applied.
            project.afterEvaluate {
                commandLine(['./build.py', '--dir', "${project.rootDir.absolutePath}/src",
                        '--version', project.pydroid.appVersion,
                        '--name', project.pydroid.appName,
                        '--package', project.pydroid.appPackage,
                        '--orientation', 'portrait', 'debug'])
            }
        }

        project.preBuild.dependsOn(project.app)

        // Chains cleaning and a full regeneration; the mustRunAfter rules on distribution and app
        // put the clean tasks first.
        project.task(dependsOn: ['cleanDistribution', 'cleanApp', 'distribution', 'app'], 'rebuild') { }
    }
}
