// Android build steps that Maven has no plugin for (run by gmavenplus in generate-sources):
// AAR classes onto the class path, Debian's aapt 1 for resources (R, the merged manifest, the .ap_ that
// Robolectric reads), each library's R, and the staged source set (build/staged-out.txt).
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def pkg = project.properties['android.package']
def framework = '/usr/share/android-framework-res/framework-res.apk'

def unzip = { File zip, File dest, Closure keep ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            if (e.directory || !keep(e.name)) return
            def out = new File(dest, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { o -> o << z.getInputStream(e) }
        }
    }
}
def classFile = { String n ->
    !(n == 'module-info.class' || n.endsWith('/module-info.class') || n.startsWith('META-INF/versions/') ||
      n ==~ /META-INF\/.*\.(SF|RSA|DSA|EC)/ || n == 'META-INF/MANIFEST.MF')
}

// 1. AARs: unpacked under target/aar/{main|test}; their jars into target/classes or target/test-classes.
// A changed AAR set unpacks (and so fixes, step 3) all of them anew.
def libs = []
def android = new File(target, 'android')
def key = project.artifacts.findAll { it.type == 'aar' }*.id.sort().join('\n')
def keyFile = new File(target, 'aar/key.txt')
if (!keyFile.exists() || keyFile.text != key) {
    new File(target, 'aar').deleteDir()
    new File(android, 'lib-res.fixed').delete()
    keyFile.parentFile.mkdirs()
    keyFile.text = key
}
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { a ->
    def scope = a.scope == 'test' ? 'test' : 'main'
    def dir = new File(target, "aar/$scope/${a.groupId}_${a.artifactId}")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.exists()) {
        dir.deleteDir()
        unzip(a.file, dir) { true }
        def out = new File(scope == 'test' ? project.build.testOutputDirectory : project.build.outputDirectory)
        def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
        jars.findAll { it.exists() }.each { unzip(it, out, classFile) }
        stamp.text = a.version
    }
    if (scope == 'main') libs << dir
}

// 2. The staged source set: src/main/java less the files build/staged-out.txt lists (globs; a line !glob keeps).
def staged = new File(target, 'staged/main')
staged.deleteDir()
def src = new File(base, 'src/main/java')
def outList = new File(session.userProperties['staged.out'] ?: project.properties['staged.out'])
def globs = outList.exists() ? outList.readLines()*.trim().findAll { it && !it.startsWith('#') } : []
def matcher = { String g -> java.nio.file.FileSystems.default.getPathMatcher('glob:' + g) }
def outs = globs.findAll { !it.startsWith('!') }.collect(matcher)
def keeps = globs.findAll { it.startsWith('!') }.collect { matcher(it.substring(1)) }
src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = src.toPath().relativize(f.toPath())
    if (outs.any { it.matches(rel) } && !keeps.any { it.matches(rel) }) return
    def out = new File(staged, rel.toString())
    out.parentFile.mkdirs()
    out.bytes = f.bytes
}

// 3. Resources. What API 29's framework-res has, to judge android: references against.
def fw = new HashSet<String>()
"aapt dump resources $framework".execute().text.eachLine { l ->
    def m = l =~ /spec resource 0x[0-9a-f]+ android:(\w+)\/(\S+):/
    if (m) fw << "${m[0][1]}/${m[0][2]}"
}
def resApp = new File(android, 'res-app')
resApp.deleteDir()
resApp.mkdirs()
def appRes = new File(base, 'src/main/res')
if (appRes.exists()) appRes.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def out = new File(resApp, appRes.toPath().relativize(f.toPath()).toString())
    out.parentFile.mkdirs()
    out.bytes = f.bytes
}

def libRes = libs.collect { new File(it, 'res') }.findAll { it.exists() }
def fixedStamp = new File(android, 'lib-res.fixed')
def privateAttrs = new TreeSet<String>()
def privateAttrsFile = new File(android, 'private-attrs.txt')
if (!fixedStamp.exists()) {
    // a -vNN folder newer than API 29 goes
    libRes.each { r -> r.listFiles().each { d -> def m = d.name =~ /-v(\d+)(-|$)/; if (m && (m[0][1] as int) > 29) d.deleteDir() } }
    def macros = [:]
    libRes.each { r -> r.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (!f.name.endsWith('.xml') || !f.parentFile.name.startsWith('values')) return
        (f.text =~ /(?s)<macro name="([^"]+)">(.*?)<\/macro>/).each { macros[it[1]] = it[2].trim() }
    } }
    def attrKnown = { String n -> fw.contains("attr/$n") }
    libRes.each { r -> r.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (!f.name.endsWith('.xml')) return
        def t = f.text
        def o = t
        t = t.replaceAll(/@macro\/([\w.]+)/) { all, n -> macros[n] ?: all }
        if (f.parentFile.name.startsWith('values')) {
            t = t.replaceAll(/(?s)\s*<macro name="[^"]+">.*?<\/macro>/, '')
            t = t.replaceAll(/<id name=("[^"]+")\s*\/>/, '<item type="id" name=$1/>')
            t = t.replaceAll(/<id name=("[^"]+")\s*><\/id>/, '<item type="id" name=$1/>')
            t = t.replaceAll(/<dimen name=("[^"]+")>([-\d.]+%p?)<\/dimen>/, '<item type="dimen" format="fraction" name=$1>$2</item>')
            // styleables: one attr once; android: attrs without format=, app-private where API 29 lacks them
            t = t.replaceAll(/(?s)<declare-styleable[^>]*>.*?<\/declare-styleable>/) { String s ->
                def seen = new HashSet()
                s.replaceAll(/(?s)\s*<attr\b[^>]*?\bname="([^"]+)"[^>]*?(?:\/>|>.*?<\/attr>)/) { List g ->
                    def all = g[0], name = g[1]
                    if (!seen.add(name)) return ''
                    if (name.startsWith('android:')) {
                        def n = name.substring(8)
                        if (!attrKnown(n)) { privateAttrs << n; return all.replace("\"$name\"", "\"android_$n\"").replaceAll(/ format="[^"]*"/, '') }
                        return all.replaceAll(/ format="[^"]*"/, '')
                    }
                    all
                }
            }
            // style items for android: attrs API 29 lacks
            t = t.replaceAll(/(?s)\s*<item name="android:(\w+)"[^>]*>[^<]*<\/item>/) { all, n -> attrKnown(n) ? all : '' }
            t = t.replaceAll(/(?s)\s*<item name="android:(\w+)"[^>]*\/>/) { all, n -> attrKnown(n) ? all : '' }
        } else {
            t = t.replaceAll(/"@id\//, '"@+id/')
            t = t.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, n -> attrKnown(n) ? all : '' }
        }
        // references to framework resources API 29 lacks
        t = t.replaceAll(/(?s)\s*<item name="[^"]+"[^>]*>\s*[?@]android:(\w+\/)?(\w+)\s*<\/item>/) { all, ty, n ->
            fw.contains("${ty ?: 'attr/'}$n") ? all : '' } // a GString, as fw holds
        if (t != o) f.text = t
    } }
    privateAttrsFile.text = privateAttrs.join('\n')
    fixedStamp.text = 'ok'
} else {
    privateAttrs.addAll(privateAttrsFile.readLines().findAll { it })
}
if (privateAttrs) {
    def v = new File(resApp, 'values/android_private_attrs.xml')
    v.parentFile.mkdirs()
    v.text = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
        privateAttrs.collect { "  <attr name=\"android_$it\" format=\"reference|string|color|dimension|float|integer|boolean\"/>" }.join('\n') + '\n</resources>\n'
}

// 4. The merged manifest: the app's, plus each AAR's permissions and application children.
def appManifest = new File(base, 'src/main/AndroidManifest.xml')
def mtext = appManifest.text
def perms = new LinkedHashSet<String>()
def children = new StringBuilder()
def appNames = (mtext =~ /android:name="([^"]+)"/).collect { it[1] } as Set
def fixAttrs = { String s ->
    s.replace('${applicationId}', pkg)
     .replaceAll(/\s+tools:\w+="[^"]*"/, '')
     .replaceAll(/\s+android:(\w+)="[^"]*"/) { all, n -> fw.contains("attr/$n") ? all : '' }
}
libs.each { d ->
    def mf = new File(d, 'AndroidManifest.xml')
    if (!mf.exists()) return
    def t = mf.text.replaceAll(/(?s)<!--.*?-->/, '')
    (t =~ /<uses-permission\s[^>]*?android:name="([^"]+)"[^>]*>/).each { if (!appNames.contains(it[1])) perms << fixAttrs(it[0].replaceAll(/\s*\/?>$/, ' />')) }
    def app = t =~ /(?s)<application[^>]*?(?<!\/)>(.*)<\/application>/
    if (app) {
        def body = app[0][1]
        (body =~ /(?s)<(activity|activity-alias|service|receiver|provider|meta-data)\b[^>]*?android:name="([^"]+)"[^>]*?(\/>|>.*?<\/\1>)/).each {
            if (!appNames.contains(it[2])) children << '\n        ' << fixAttrs(it[0])
        }
    }
}
def merged = mtext.replace('${applicationId}', pkg)
if (!merged.contains('xmlns:tools')) merged = merged.replaceFirst(/<manifest\b/, '<manifest xmlns:tools="http://schemas.android.com/tools"')
merged = merged.replaceFirst(/(<application\b)/, perms.collect { it + '\n    ' }.join('') + '$1')
merged = merged.replaceFirst(/<\/application>/, java.util.regex.Matcher.quoteReplacement(children.toString()) + '\n    </application>')
def mergedFile = new File(android, 'AndroidManifest.xml')
mergedFile.text = merged

// 5. aapt: R for the app, the .ap_ with resources and assets.
def gen = new File(target, 'generated-sources/r')
gen.deleteDir()
gen.mkdirs()
def apk = new File(android, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', mergedFile.path,
           '-I', framework, '-J', gen.path, '-F', apk.path, '--output-text-symbols', android.path, '-S', resApp.path]
libRes.each { cmd += ['-S', it.path] }
def assets = new File(base, 'src/main/assets')
if (assets.exists()) cmd += ['-A', assets.path]
def p = cmd.execute()
def sout = new StringBuffer(), serr = new StringBuffer()
p.waitForProcessOutput(sout, serr)
new File(android, 'aapt.txt').text = cmd.join(' ') + '\n' + sout + serr
if (p.exitValue() != 0) throw new RuntimeException("aapt failed, see ${android}/aapt.txt:\n" + serr.toString().readLines().take(40).join('\n'))

// 6. Each library's R, Gradle's way: its R.txt symbols with the final values.
def finalValues = [:]
new File(android, 'R.txt').eachLine { l ->
    def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m) finalValues["${m[0][2]}/${m[0][3]}"] = m[0][4]
}
def done = [pkg] as Set
libs.each { d ->
    def rtxt = new File(d, 'R.txt')
    def mf = new File(d, 'AndroidManifest.xml')
    if (!rtxt.exists() || !mf.exists()) return
    def lp = (mf.text =~ /package="([^"]+)"/)[0][1]
    if (!done.add(lp)) return
    def byType = new TreeMap<String, List<String>>()
    rtxt.eachLine { l ->
        def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
        if (!m) return
        def (kind, type, name, own) = [m[0][1], m[0][2], m[0][3], m[0][4]]
        def v = finalValues["$type/$name"]
        if (kind == 'int[]') {
            if (v == null) v = '{ ' + own.replaceAll(/[{}\s]/, '').split(',').findAll { it }.collect { '0' }.join(', ') + ' }'
            byType.computeIfAbsent(type) { [] } << "    public static final int[] $name = new int[] $v;"
        } else {
            byType.computeIfAbsent(type) { [] } << "    public static final int $name = ${v ?: '0'};"
        }
    }
    def out = new File(gen, lp.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.text = "package $lp;\n\npublic final class R {\n" + byType.collect { t, fields ->
        "  public static final class $t {\n" + fields.join('\n') + '\n  }\n' }.join('') + '}\n'
}

// 7. The keys Robolectric reads to find the manifest and the resources.
def tc = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
tc.text = "android_merged_manifest=${mergedFile.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=$pkg\n"
