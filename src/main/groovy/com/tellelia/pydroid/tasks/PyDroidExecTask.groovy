/*
 * Base of the tasks that run a command in the NDK and SDK environment read by the applied plugin.
 */
package com.tellelia.pydroid.tasks

import com.tellelia.pydroid.PyDroidPlugin
import org.gradle.api.DefaultTask
import org.gradle.api.Project

class PyDroidExecTask extends DefaultTask {

    Map<String, String> env

    Map<String, String> getEnvVars(Project project) {
        project.plugins.getPlugin(PyDroidPlugin).getEnvVars(project)
    }
}
