/*
 * Each test copies the example project into a fresh temporary folder and runs gradle there through
 * bash, then checks the files a plugin task leaves under build. copyExample runs before every test
 * and sets dir and dist. sh runs a script in dir, stores its combined stdout and stderr in output,
 * and returns the exit code. gradle wraps sh and passes the plugin home and the p4a path as
 * project properties. Assertions read output right after the sh or gradle call they check.
 */
package com.tellelia.pydroid

import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.zip.ZipFile

// Runs Debian's gradle on a copy of example/, with the stand-ins of stubs/.
class PyDroidPluginTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder()
    /**
     * The canonical working directory at construction, used to locate example, stubs and the
     * plugin itself.
     */
    def home = new File('.').canonicalPath
    File dir, dist
    String output

    @Before
    void copyExample() {
        dir = temp.root
        dist = new File(dir, 'build/pydroid/pydroid-p4a/dist/auto')
        // Copying '/.' brings hidden files too; deleting build and .gradle means every test starts
        // with no earlier outputs or caches.
        sh("cp -r $home/example/. . && rm -rf build .gradle")
    }

    int sh(String script) {
        def process = new ProcessBuilder('bash', '-c', script).directory(dir).redirectErrorStream(true).start()
        // Reading all output before waitFor keeps the child from blocking on a full pipe; each
        // call overwrites output.
        output = process.text
        println output
        process.waitFor()
    }

    int gradle(String args, String options = '') {
        // options go into GRADLE_OPTS so they reach the JVM running gradle as system properties;
        // -q keeps the output down to errors and prints.
        sh("GRADLE_OPTS='$options' gradle --no-daemon -q $args -PpydroidHome=$home -Pp4a_path=$home/stubs/p4a")
    }

    // python.org is served from this machine over https with a certificate the build is told to trust.
    @Test
    void hostpythonDownloadsAndUnpacksPython() {
        // Builds a bzip2 tarball holding only README, a hosts file pointing python.org at
        // loopback, a self-signed certificate and a trust store, then serves srv in the background
        // for a single connection on port 443.
        sh("""set -e; mkdir -p srv/ftp/python/2.7.2 Python-2.7.2; echo hi > Python-2.7.2/README
            tar cjf srv/ftp/python/2.7.2/Python-2.7.2.tar.bz2 Python-2.7.2; echo 127.0.0.1 python.org > hosts
            openssl req -x509 -newkey rsa:2048 -nodes -subj /CN=python.org -keyout key.pem -out cert.pem
            keytool -importcert -noprompt -file cert.pem -keystore trust.p12 -storepass secret
            cd srv; openssl s_server -naccept 1 -WWW -cert ../cert.pem -key ../key.pem -accept 443 &>/dev/null &""")
        assert gradle('hostpython', '-Djdk.net.hosts.file=hosts -Djavax.net.ssl.trustStore=trust.p12 ' +
                '-Djavax.net.ssl.trustStorePassword=secret') == 0
        assert new File(dir, 'build/pydroid/Python-2.7.2/README').text == 'hi\n'
    }

    @Test
    void p4aCopiesTheTreeWithItsRunBits() {
        assert gradle('p4a') == 0
        assert new File(dir, 'build/pydroid/pydroid-p4a/distribute.sh').canExecute()
    }

    @Test
    void distributionRunsDistributeWithTheLocalEnvironment() {
        assert gradle("distribution -Ppydroid_path=$dir/src") == 0
        // dist/../.. resolves to build/pydroid/pydroid-p4a, so the log is read from its build
        // folder.
        assert new File(dist, '../../build/distribute.log').text ==
                "ANDROIDNDK=/tmp\nANDROIDNDKVER=r10c\nANDROIDSDK=/tmp\nANDROIDAPI=19\nLOCAL_PYDROID_DIR=$dir/src\n"
        assert new File(dist, 'private/pydroid/main.py').exists()
    }

    @Test
    void distributionFailsWithoutNdkDir() {
        new File(dir, 'local.properties').text = 'sdk.dir=/tmp\n'
        assert gradle('distribution') != 0
        // local.properties now has no ndk.dir, and the expected message shows null for it.
        assert output.contains('ANDROIDNDK is not a directory: null')
    }

    @Test
    void codetarPacksPrivateAndOnlyPublicPythonFiles() {
        new File(dir, 'src/notes.txt').text = 'not code'
        new File(dir, 'src/pkg').mkdirs()
        new File(dir, 'src/pkg/mod.py').text = 'X = 1'
        assert gradle('codetar') == 0
        // Only modules.txt is in the private archive; notes.txt goes in neither archive, because
        // public holds only .py files and their folders.
        assert sh("tar tzf $dist/assets/private.mp3") == 0 && output == 'modules.txt\n'
        assert sh("tar tzf $dist/assets/public.mp3") == 0 && output.readLines().sort() == ['main.py', 'pkg/', 'pkg/mod.py']
    }

    @Test
    void copyResourcesCopiesRes() {
        assert gradle('copyResources') == 0
        assert new File(dist, 'res/values/strings.xml').text == new File(dir, 'res/values/strings.xml').text
    }

    @Test
    void appRunsBuildPyWithTheExtensionValues() {
        assert gradle('app') == 0
        def manifest = new File(dist, 'AndroidManifest.xml').text
        assert ['package="org.example.hello"', 'versionName="1.0"', 'label="Hello"'].every { manifest.contains(it) }
    }

    @Test
    void assembleDebugRunsTheWholeChain() {
        assert gradle('assembleDebug') == 0
        // The apk name uses dir.name because the project is named after its folder, the temporary
        // one.
        def apk = new ZipFile(new File(dir, "build/outputs/apk/${dir.name}-debug.apk"))
        assert ['AndroidManifest.xml', 'assets/private.mp3', 'assets/public.mp3', 'res/values/strings.xml']
                .every { apk.getEntry(it) }
    }

    @Test
    void rebuildCleansAndRegenerates() {
        assert gradle('app') == 0
        new File(dist, 'stale').text = ''
        assert gradle('rebuild') == 0
        assert !new File(dist, 'stale').exists()
        assert new File(dist, 'assets/public.mp3').exists()
    }
}
