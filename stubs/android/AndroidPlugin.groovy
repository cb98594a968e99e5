/*
 * Stand-in for the Android Gradle plugin (id android), which needs the Android SDK. It holds only
 * what PyDroid touches: the compile configuration, the android extension, the base plugin's clean
 * rules, preBuild, and an assembleDebug that zips the main source set's files into an apk.
 */
package stubs.android

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.bundling.Zip

class AndroidPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        project.apply plugin: 'base'
        project.configurations.create('compile')
        def android = project.extensions.create('android', AndroidExtension, project)
        android.extensions.create('defaultConfig', DefaultConfig)
        project.task('preBuild')
        project.task(type: Zip, dependsOn: 'preBuild', 'assembleDebug') {
            destinationDir project.file("$project.buildDir/outputs/apk")
            archiveName "${project.name}-debug.apk"
            def main = android.sourceSets.main
            from { main.manifest.srcFile }
            into('assets') { from { main.assets.srcDirs } }
            into('res') { from { main.res.srcDirs } }
            into('lib') { from { main.jniLibs.srcDirs } }
        }
    }
}

class AndroidExtension {
    def compileSdkVersion, buildToolsVersion
    final sourceSets

    AndroidExtension(Project project) {
        sourceSets = project.container(SourceSet)
        sourceSets.create('main')
    }
}

class DefaultConfig {
    def applicationId, minSdkVersion, targetSdkVersion, versionCode, versionName
}

class SourceSet {
    final String name
    final SourceDirs manifest = new SourceDirs(), java = new SourceDirs(), jniLibs = new SourceDirs(),
            res = new SourceDirs(), resources = new SourceDirs(), assets = new SourceDirs(),
            renderscript = new SourceDirs(), aidl = new SourceDirs()

    SourceSet(String name) {
        this.name = name
    }
}

class SourceDirs {
    def srcFile
    List srcDirs = []

    void srcFile(file) { srcFile = file }

    void srcDir(dir) { srcDirs << dir }
}
