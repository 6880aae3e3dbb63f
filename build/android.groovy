// Android glue for a plain Maven build, run by gmavenplus-plugin (goal execute) at generate-sources.
//
// 1. Resolves the dependency graph again with Gradle-like rules, because androidx POMs (written by
//    Gradle) break Maven's resolver: strict versions are published as hard ranges ([2.8.3]) that
//    conflict across the graph, many AAR dependencies are declared without <type>aar</type>, and the
//    version alignment of a library group lives only in Gradle module metadata (.module files).
//    Here: "[x]" counts as "x", the highest version wins, .module constraints raise versions (when that
//    version is on Maven Central), and an artifact whose jar does not exist is fetched as .aar.
//    Declared AAR dependencies carry a wildcard exclusion so that Maven's own pass resolves only the
//    declared artifact; this script ignores that exclusion.
// 2. Unpacks every AAR to target/aar/ and puts classes.jar (and libs/*.jar) on the compile and test
//    class paths by replacing the project's resolved artifacts (runtime scope is promoted to compile).
// 3. Writes target/android/AndroidManifest.xml (the app manifest plus the AARs' <activity> entries) and
//    runs aapt (v1) over it, the app's res/ and every AAR's res/ (patched for aapt v1 and the API-29
//    framework): target/android/resources.ap_, and R.java for the app and every AAR package.
// 4. Writes com/android/tools/test_config.properties (read by Robolectric) as a test resource.

import java.security.MessageDigest
import java.util.zip.ZipFile
import org.apache.maven.RepositoryUtils
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.model.Resource
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.Artifact as AArtifact
import org.eclipse.aether.artifact.DefaultArtifact as ADefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.collection.DependencyCollectionContext
import org.eclipse.aether.collection.DependencyManagement
import org.eclipse.aether.collection.DependencyGraphTransformationContext
import org.eclipse.aether.collection.DependencyGraphTransformer
import org.eclipse.aether.collection.DependencyManager
import org.eclipse.aether.graph.Dependency as ADependency
import org.eclipse.aether.graph.DependencyNode
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.ArtifactResolutionException
import org.eclipse.aether.util.graph.transformer.ChainedDependencyGraphTransformer
import org.eclipse.aether.util.graph.transformer.ConflictResolver
import org.eclipse.aether.util.graph.transformer.JavaDependencyContextRefiner
import org.eclipse.aether.util.graph.transformer.JavaScopeDeriver
import org.eclipse.aether.util.graph.transformer.JavaScopeSelector
import org.eclipse.aether.util.graph.transformer.SimpleOptionalitySelector

/**
 * Treats the single-version ranges that Gradle publishes ("[1.2.3]", "[1.2.3,1.2.3]") as "1.2.3",
 * and applies versions forced by Gradle module-metadata constraints (key "group:artifact").
 */
class SoftRangeManager implements DependencyManager {
    final DependencyManager delegate
    final Map<String, String> forced
    SoftRangeManager(DependencyManager delegate, Map<String, String> forced) { this.delegate = delegate; this.forced = forced }
    DependencyManagement manageDependency(ADependency dependency) {
        DependencyManagement m = delegate.manageDependency(dependency)
        String f = forced[dependency.artifact.groupId + ':' + dependency.artifact.artifactId]
        if (f != null) {
            if (m == null) m = new DependencyManagement()
            m.version = f
            return m
        }
        if (m != null && m.version != null) return m
        def match = dependency.artifact.version =~ /^\[([^,\]\s]+)(?:\s*,\s*\1)?\]$/
        if (!match.matches()) return m
        if (m == null) m = new DependencyManagement()
        m.version = match.group(1)
        return m
    }
    DependencyManager deriveChildManager(DependencyCollectionContext context) {
        DependencyManager child = delegate.deriveChildManager(context)
        return child.is(delegate) ? this : new SoftRangeManager(child, forced)
    }
    boolean equals(Object o) { o instanceof SoftRangeManager && delegate == ((SoftRangeManager) o).delegate && forced == ((SoftRangeManager) o).forced }
    int hashCode() { delegate.hashCode() * 31 + forced.hashCode() }
}

/** Lets "x:y:aar" and "x:y:jar" (both are used for the same AAR in androidx POMs) compete as one artifact. */
class AarAsJar implements DependencyGraphTransformer {
    DependencyNode transformGraph(DependencyNode node, DependencyGraphTransformationContext context) {
        Set<DependencyNode> visited = Collections.newSetFromMap(new IdentityHashMap<DependencyNode, Boolean>())
        Deque<DependencyNode> todo = new ArrayDeque<>([node])
        while (!todo.isEmpty()) {
            DependencyNode n = todo.pop()
            if (!visited.add(n)) continue
            def a = n.artifact
            if (a != null && n.dependency != null && a.extension == 'aar') {
                n.artifact = new ADefaultArtifact(a.groupId, a.artifactId, a.classifier, 'jar', a.version,
                        a.properties + ['android.aar': 'true'], (File) null)
            }
            todo.addAll(n.children)
        }
        return node
    }
}

/** Gradle's rule: the highest version wins (the nearest one among equals). */
class HighestVersionSelector extends ConflictResolver.VersionSelector {
    void selectVersion(ConflictResolver.ConflictContext context) {
        ConflictResolver.ConflictItem best = null
        for (ConflictResolver.ConflictItem item : context.items) {
            if (best == null) { best = item; continue }
            int c = item.node.version.compareTo(best.node.version)
            if (c > 0 || (c == 0 && item.depth < best.depth)) best = item
        }
        context.winner = best
    }
}

long t0 = System.currentTimeMillis()
File basedir = project.basedir
File target = new File(project.build.directory)
File aarRoot = new File(target, 'aar')
File androidOut = new File(target, 'android')
File rOut = new File(target, 'generated-sources/android-r')
File testRes = new File(target, 'generated-test-resources/android')
String aapt = project.properties['aapt.executable'] ?: 'aapt'
File frameworkRes = new File(project.properties['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk')
File manifest = new File(basedir, project.properties['android.manifest'] ?: 'src/main/AndroidManifest.xml')
File appRes = new File(basedir, project.properties['android.res'] ?: 'src/main/res')
File appAssets = new File(basedir, project.properties['android.assets'] ?: 'src/main/assets')

// ---------------------------------------------------------------- 1. resolve
RepositorySystem system = session.container.lookup(RepositorySystem)
def baseSession = session.repositorySession
def rs = new DefaultRepositorySystemSession(baseSession)
rs.dependencyGraphTransformer = new ChainedDependencyGraphTransformer(new AarAsJar(),
        new ConflictResolver(new HighestVersionSelector(), new JavaScopeSelector(),
                new SimpleOptionalitySelector(), new JavaScopeDeriver()),
        new JavaDependencyContextRefiner())
def types = baseSession.artifactTypeRegistry
def repos = project.remoteProjectRepositories

def tryResolve = { AArtifact a ->
    try { system.resolveArtifact(rs, new ArtifactRequest(a, repos, null)).artifact }
    catch (ArtifactResolutionException e) { null }
}

List<ADependency> direct = project.dependencies.collect { d ->
    ADependency ad = RepositoryUtils.toDependency(d, types)
    ad.setExclusions(ad.exclusions.findAll { !(it.groupId == '*' && it.artifactId == '*') })
}
List<ADependency> managed = (project.dependencyManagement?.dependencies ?: []).collect { RepositoryUtils.toDependency(it, types) }

def collectNodes = { Map<String, String> forced ->
    rs.dependencyManager = new SoftRangeManager(baseSession.dependencyManager, forced)
    def request = new CollectRequest(direct, managed, repos)
    request.rootArtifact = RepositoryUtils.toArtifact(project.artifact)
    DependencyNode root = system.collectDependencies(rs, request).root
    List<DependencyNode> found = []
    Set<String> seen = new HashSet<>()
    Deque<DependencyNode> todo = new ArrayDeque<>(root.children)
    while (!todo.isEmpty()) {
        DependencyNode c = todo.pollFirst()
        def a = c.artifact
        if (seen.add("${a.groupId}:${a.artifactId}:${a.classifier}:${a.extension}")) found << c
        c.children.reverseEach { todo.addFirst(it) }
    }
    found
}

// Gradle module metadata (.module) carries constraints that POMs lack, e.g. every androidx.lifecycle
// artifact at 2.8.3 asks for all other lifecycle artifacts at 2.8.3. Apply them until nothing moves.
def versionScheme = new org.eclipse.aether.util.version.GenericVersionScheme()
def newer = { String x, String y -> versionScheme.parseVersion(x).compareTo(versionScheme.parseVersion(y)) > 0 }
Map<String, List<List<String>>> constraintCache = [:]
def constraintsOf = { AArtifact a ->
    String key = "${a.groupId}:${a.artifactId}:${a.version}"
    if (!constraintCache.containsKey(key)) {
        List<List<String>> cs = []
        AArtifact module = tryResolve(new ADefaultArtifact(a.groupId, a.artifactId, '', 'module', a.version))
        if (module != null) {
            def json = new groovy.json.JsonSlurper().parse(module.file)
            json.variants?.each { v ->
                v.dependencyConstraints?.each { c ->
                    String ver = c.version?.strictly ?: c.version?.requires
                    if (ver && !ver.contains('[') && !ver.contains('(')) cs << [c.group + ':' + c.module, ver]
                }
            }
        }
        constraintCache[key] = cs
    }
    constraintCache[key]
}
Map<String, Boolean> pomCache = [:]
def published = { String ga, String ver ->   // Maven Central mirrors only part of androidx
    String key = ga + ':' + ver
    if (!pomCache.containsKey(key)) {
        def (g, a) = ga.split(':')
        pomCache[key] = tryResolve(new ADefaultArtifact(g, a, '', 'pom', ver)) != null
    }
    pomCache[key]
}
Map<String, String> forced = [:]
List<DependencyNode> nodes
for (int pass = 1; ; pass++) {
    nodes = collectNodes(forced)
    Map<String, String> chosen = [:]
    nodes.each { chosen[it.artifact.groupId + ':' + it.artifact.artifactId] = it.artifact.version }
    Map<String, String> more = [:]
    nodes.each { n ->
        constraintsOf(n.artifact).each { ga, ver ->
            String have = chosen[ga]
            if (have != null && newer(ver, have) && (more[ga] == null || newer(ver, more[ga])) && published(ga, ver)) more[ga] = ver
        }
    }
    if (more.isEmpty() || pass >= 6) break
    more.each { ga, ver -> if (forced[ga] == null || newer(ver, forced[ga])) forced[ga] = ver }
}
androidOut.mkdirs()
new File(androidOut, 'aligned.txt').text = forced.collect { k, v -> "${k} -> ${v}" }.sort().join('\n') + '\n'

// ---------------------------------------------------------------- 2. AARs on the class path
def mavenArtifact = { String g, String a, String v, String scope, String type, String classifier, File f ->
    def h = new DefaultArtifactHandler(type)
    h.extension = 'jar'; h.language = 'java'; h.addedToClasspath = true; h.includesDependencies = false
    def ma = new org.apache.maven.artifact.DefaultArtifact(g, a, v, scope, type, classifier, h)
    ma.file = f
    ma.resolved = true
    ma
}

// the root module of a Kotlin Multiplatform library is a jar of metadata only (no classes)
def isKmpMetadataJar = { File f ->
    new ZipFile(f).withCloseable { z -> z.getEntry('META-INF/kotlin-project-structure-metadata.json') != null && !z.entries().find { it.name.endsWith('.class') } }
}

/** Attributes that the -I framework (API 29) defines; AARs also name newer ones (android:lStar is API 31). */
Set<String> frameworkAttrs = null
def knownFrameworkAttr = { String name ->
    if (frameworkAttrs == null) {
        String dump = [aapt, 'dump', 'resources', frameworkRes.path].execute().text
        frameworkAttrs = (dump =~ / android:attr\/(\w+)/).collect { it[1] } as Set
    }
    frameworkAttrs.contains(name)
}

/** aapt v1 predates some values syntax that AAR builds (aapt2) accept: rewrite it in the unpacked copy. */
def patchValues = { File resDir ->
    resDir.eachDir { d ->
        if (!d.name.startsWith('values')) return
        d.eachFileMatch(~/.*\.xml/) { f ->
            String t = f.getText('UTF-8')
            // <id name="x"/> is not known to aapt v1
            String p = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            // a styleable entry for a framework attribute newer than the -I framework: keep the R field
            // (R.styleable.X_android_lStar) by declaring a local attribute of the same field name
            p = p.replaceAll(/<attr\s+name="android:(\w+)"\s*\/>/) { all, n -> knownFrameworkAttr(n) ? all : "<attr name=\"android_${n}\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>" }
            // a style item for such an attribute: drop it
            p = p.replaceAll(/(?s)<item\s+name="android:(\w+)"[^>]*>[^<]*<\/item>/) { all, n -> knownFrameworkAttr(n) ? all : '' }
            if (p != t) f.write(p, 'UTF-8')
        }
    }
}

def unpack = { File aar, File dir ->
    File stamp = new File(dir, '.unpacked')
    if (stamp.exists() && stamp.lastModified() >= aar.lastModified()) return
    dir.deleteDir(); dir.mkdirs()
    new ZipFile(aar).withCloseable { zip ->
        zip.entries().each { e ->
            File out = new File(dir, e.name)
            if (!out.canonicalPath.startsWith(dir.canonicalPath)) return
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << zip.getInputStream(e) }
        }
    }
    File res = new File(dir, 'res')
    if (res.directory) patchValues(res)
    stamp.text = aar.path
}

Set<org.apache.maven.artifact.Artifact> resolved = new LinkedHashSet<>()
List<Map> aars = []
List<String> missing = []
nodes.each { DependencyNode n ->
    AArtifact a = n.artifact
    String scope = n.dependency.scope ?: 'compile'
    if (scope == 'runtime') scope = 'compile'   // Kotlin needs the whole graph to see supertypes
    AArtifact asAar = new ADefaultArtifact(a.groupId, a.artifactId, a.classifier, 'aar', a.version)
    AArtifact r = a.properties['android.aar'] == 'true' ? (tryResolve(asAar) ?: tryResolve(a)) : (tryResolve(a) ?: tryResolve(asAar))
    if (r == null) {   // a POM-only module (packaging pom, e.g. kotlin-stdlib-common 2.x) has nothing to add
        AArtifact pom = tryResolve(new ADefaultArtifact(a.groupId, a.artifactId, '', 'pom', a.version))
        if (pom == null || !(pom.file.getText('UTF-8') =~ /<packaging>\s*pom\s*<\/packaging>/)) missing << a.toString()
        return
    }
    if (r.extension == 'aar') {
        File dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.version}${a.classifier ? '-' + a.classifier : ''}")
        unpack(r.file, dir)
        File classes = new File(dir, 'classes.jar')
        if (classes.exists()) resolved << mavenArtifact(a.groupId, a.artifactId, a.version, scope, 'aar', a.classifier ?: null, classes)
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { lib ->
            resolved << mavenArtifact(a.groupId, a.artifactId, a.version, scope, 'aar-lib', 'lib-' + lib.name - '.jar', lib)
        }
        def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /(?s)<manifest\b[^>]*?\bpackage\s*=\s*"([^"]+)"/)
        aars << [id: "${a.groupId}:${a.artifactId}:${a.version}", dir: dir, pkg: pkg.find() ? pkg.group(1) : null, scope: scope]
    } else if (r.extension == 'jar' && !isKmpMetadataJar(r.file)) {
        resolved << mavenArtifact(a.groupId, a.artifactId, a.version, scope, a.properties.type ?: 'jar', a.classifier ?: null, r.file)
    }
}
if (missing) log.warn("android: not resolvable, left out: ${missing}")
project.setResolvedArtifacts(resolved)
androidOut.mkdirs()
new File(androidOut, 'classpath.txt').text = resolved.collect { "${it.groupId}:${it.artifactId}:${it.type}:${it.version}:${it.scope}${it.classifier ? ':' + it.classifier : ''} ${it.file}" }.join('\n') + '\n'
log.info("android: ${resolved.size()} class path entries, ${aars.size()} AARs (${System.currentTimeMillis() - t0} ms)")

// ---------------------------------------------------------------- 3. manifest and aapt
String appPkg = (manifest.text =~ /(?s)<manifest\b[^>]*?\bpackage\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null }
// The manifest that aapt compiles into resources.ap_ (Robolectric's package manager reads that one):
// the app's manifest plus the <activity> entries of every AAR
// (ui-test-manifest declares androidx.activity.ComponentActivity for createComposeRule()). Providers,
// receivers, services and permissions of AARs are not merged (no androidx.startup initializers run).
String appManifestText = manifest.getText('UTF-8')
def activityName = { String tag -> (tag =~ /android:name\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null } }
Set<String> declared = (appManifestText =~ /<activity\b[^>]*>/).collect { String t ->
    String n = activityName(t); n?.startsWith('.') ? appPkg + n : n } as Set
StringBuilder extraActivities = new StringBuilder()
aars.each { aar ->
    File m = new File(aar.dir, 'AndroidManifest.xml')
    if (!m.exists()) return
    (m.getText('UTF-8') =~ /(?s)<activity\b[^>]*?\/>|<activity\b[^>]*?[^\/]>.*?<\/activity>/).each { String block ->
        String n = activityName(block)
        if (n == null) return
        String full = n.startsWith('.') ? aar.pkg + n : (n.contains('.') ? n : aar.pkg + '.' + n)
        if (!declared.add(full)) return
        block = block.replace('"' + n + '"', '"' + full + '"').replaceAll(/\s+tools:[\w-]+\s*=\s*"[^"]*"/, '')
        extraActivities.append('        ').append(block).append('\n')
    }
}
File mergedManifest = new File(androidOut, 'AndroidManifest.xml')
String mergedText = appManifestText.replaceFirst(/<\/application>/, java.util.regex.Matcher.quoteReplacement(extraActivities.toString() + '    </application>'))
if (!mergedManifest.exists() || mergedManifest.getText('UTF-8') != mergedText) mergedManifest.write(mergedText, 'UTF-8')

List<File> resDirs = aars.collect { new File(it.dir, 'res') }.findAll { it.directory && it.list().length > 0 }
List<String> extraPkgs = aars.collect { it.pkg }.findAll { it && it != appPkg }.unique().sort()

androidOut.mkdirs()
File apk = new File(androidOut, 'resources.ap_')
List<String> cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                    '-M', mergedManifest.path, '-I', frameworkRes.path, '-J', rOut.path, '-F', apk.path]
if (appRes.directory) cmd += ['-S', appRes.path]
resDirs.each { cmd += ['-S', it.path] }
if (appAssets.directory) cmd += ['-A', appAssets.path]
if (extraPkgs) cmd += ['--extra-packages', extraPkgs.join(':')]
def digest = MessageDigest.getInstance('SHA-256')
def feed = { File f -> if (f.exists()) f.eachFileRecurse { x -> digest.update("${x.path}|${x.lastModified()}|${x.length()}\n".bytes) } }
digest.update((cmd.join(' ') + '\n' + mergedText).bytes)
feed(appRes); feed(appAssets)
String stampValue = digest.digest().encodeHex().toString()
File stamp = new File(androidOut, 'aapt.stamp')
if (!(apk.exists() && stamp.exists() && stamp.text == stampValue && rOut.exists())) {
    rOut.deleteDir(); rOut.mkdirs(); apk.delete()
    def proc = cmd.execute()
    def out = new StringBuilder(), err = new StringBuilder()
    proc.consumeProcessOutput(out, err)
    int rc = proc.waitFor()
    if (rc != 0) {
        new File(androidOut, 'aapt.log').text = cmd.join(' ') + '\n' + out + err
        throw new IllegalStateException("aapt failed (${rc}), see ${androidOut}/aapt.log:\n" + err.readLines().take(40).join('\n'))
    }
    stamp.text = stampValue
}
// The app commits its own R.java with fixed ids (res/values/public.xml pins them): drop aapt's copy.
if (appPkg) new File(rOut, appPkg.replace('.', '/') + '/R.java').delete()
project.addCompileSourceRoot(rOut.path)
log.info("android: aapt done, ${extraPkgs.size()} library R packages (${System.currentTimeMillis() - t0} ms)")

// ---------------------------------------------------------------- 4. Robolectric config
File cfg = new File(testRes, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = [android_merged_manifest: mergedManifest.absolutePath,
             android_resource_apk   : apk.absolutePath,
             android_custom_package : appPkg]
String cfgText = props.collect { k, v -> "${k}=${v}" }.join('\n') + '\n'
if (!cfg.exists() || cfg.text != cfgText) cfg.text = cfgText
def res = new Resource(); res.directory = testRes.path
project.build.addTestResource(res)
