/*
 * Runs the distribute.sh script inside p4aDir with environment variables from getEnvVars,
 * declaring the build subdirectory as the task output.
 */
package com.tellelia.pydroid.tasks

import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

class DistributionTask extends PyDroidExecTask {

    @InputDirectory def p4aDir

    @OutputDirectory File getOutputDir() { new File(p4aDir, "build") }

    @TaskAction
    public buildDistribution() {
        env = getEnvVars(project)
        // LOCAL_PYDROID_DIR is added only when the project defines pydroid_path.
        if (project.hasProperty('pydroid_path')) {
            env.put('LOCAL_PYDROID_DIR', project.pydroid_path)
        }
        // The script runs from p4aDir, so its relative path resolves there.
        project.exec {
            workingDir = p4aDir
            commandLine "./distribute.sh", "-C", "-m", "pydroid", "-d", "auto"
            environment = env
        }

    }
}
