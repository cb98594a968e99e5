/*
 * Sets up the python-for-android tree in outputDir, copied with its run bits from the folder that
 * the project property p4a_path names.
 */
package com.tellelia.pydroid.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

class PythonForAndroidSetup extends DefaultTask {

    @OutputDirectory def outputDir

    @TaskAction
    public setup() {
        project.copy {
            from project.p4a_path
            into outputDir
        }
    }
}
