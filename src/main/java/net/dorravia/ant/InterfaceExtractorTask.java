/*
 * For each Java source file in the nested filesets, writes two generated files under outputDir.
 * The first is a copy renamed with an "Impl" suffix and moved to a package looked up in a
 * properties file. The second is an interface that declares the public getters and setters found
 * in that copy. execute checks the filesets, outputDir and propertiesFile, loads the properties,
 * then walks doFileSets to doFileSet to doFile. doFile writes the Impl file before the interface,
 * because doInterface reads the Impl file back from disk. Loading and generation errors become
 * BuildException.
 */
package net.dorravia.ant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;

@SuppressWarnings("unchecked")
public class InterfaceExtractorTask extends MatchingTask {

  private File propertiesFile;
  private File outputDir;
  private Properties properties;
  /**
   * Filled by Ant through addFileset, once for each nested fileset element.
   */
  protected List filesets = new ArrayList();

  @Override
  public void execute() throws BuildException {

    final List fileSets = this.getFilesets();

    // Each precondition failure prints a message and returns without failing the build.
    if (this.isEmpty(fileSets)) {
      System.err.println("no valid filesets specified");
      return;
    }

    if (outputDir == null || !outputDir.exists()) {
      System.err.println("invalid output directory specified");
      return;
    }

    if (propertiesFile == null || !propertiesFile.exists()) {
      System.err.println("properties file does not found");
      return;
    }

    properties = new Properties();
    FileInputStream fis = null;

    try {
      fis = new FileInputStream(this.propertiesFile);
      properties.load(fis);
    } catch (Exception ex1) {
      ex1.printStackTrace();
      throw new BuildException(ex1);
    } finally {
      IOUtils.closeQuietly(fis);
    }

    try {
      doFileSets(fileSets);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new BuildException(ex);
    }
  }

  private void doFileSets(List fileSets) throws Exception {

    FileSet fileSet = null;
    File dir = null;

    for (int i = 0; i < fileSets.size(); i++) {

      fileSet = (FileSet) fileSets.get(i);
      dir = fileSet.getDir(getProject());

      // A fileset whose directory is missing is skipped, and the remaining filesets are still
      // processed.
      if (!dir.exists()) {
        System.err.println("dir: " + dir.getName() + " does not exist");
        continue;
      }

      doFileSet(fileSet);

    }

  }

  private void doFileSet(FileSet fileSet) throws Exception {

    File dir = fileSet.getDir(getProject());
    DirectoryScanner ds = fileSet.getDirectoryScanner(getProject());
    String[] files = ds.getIncludedFiles();

    if (this.isEmpty(files)) {
      log("no files found for fileSet: " + ToStringBuilder.reflectionToString(fileSet.getDir(getProject())),
          Project.MSG_WARN);
      return;
    }

    for (int j = 0; j < files.length; j++) {
      // The fileset directory is passed along so that JavaSrcFile can derive the package path from
      // the part of the file's path below that directory's name.
      doFile(dir, new File(dir, files[j]));
    }
  }

  private void doFile(File dir, File file) throws Exception {

    JavaSrcFile srcFile = new JavaSrcFile(file, dir.getName(), getProperties());
    // The import block is rebuilt from the properties for every file and shared by the Impl and
    // the interface.
    String imports = doImports();
    doConcreteImpl(srcFile, imports);
    doInterface(srcFile, imports);

  }

  /**
   * Rewrites the source line by line into the Impl file. The package line gets the looked-up
   * package and is followed by the import block. The class and constructor lines are renamed to
   * the Impl name. Any qualified references carrying the data package prefix lose that prefix.
   */
  private void doConcreteImpl(JavaSrcFile javaSrcFile, String imports) throws Exception {

    File file = javaSrcFile.getSrcFile();
    File concFile = new File(getOutputDir(), javaSrcFile.getConcreteSrcName());
    FileUtils.forceMkdir(concFile.getParentFile());

    FileWriter fileWriter = null;
    BufferedWriter writer = null;
    FileInputStream fis = null;

    try {

      fileWriter = new FileWriter(concFile);
      writer = new BufferedWriter(fileWriter);
      fis = new FileInputStream(file);
      BufferedReader bufReader = new BufferedReader(new InputStreamReader(fis));

      String name = javaSrcFile.getName();
      String nameImpl = javaSrcFile.getConcreteName();
      String line = null;
      String newLine = null;
      String PACKAGE = "package";
      String DATA_PKG = "example.corp.common.data.";

      while ((line = bufReader.readLine()) != null) {

        if (line.startsWith(PACKAGE)) {
          newLine = PACKAGE + " " + javaSrcFile.getDotPackageName() + ";";
        } else if (line.indexOf("class " + javaSrcFile.getName()) > -1
            || line.indexOf(javaSrcFile.getConstructorValue()) > -1) {

          // Dropping the prefix leaves simple names, which the generated wildcard imports are
          // expected to resolve.
          if (line.indexOf(DATA_PKG) > -1) {
            line = StringUtils.replace(line, DATA_PKG, "");
          }

          // the concrete class implements the generated interface instead of Serializable
          if (line.indexOf("implements") > -1 && line.indexOf("Serializable") > -1) {
            // For example "public class Foo implements java.io.Serializable {" becomes "public
            // class Foo implements Foo {" here, and then "public class FooImpl implements Foo {"
            // after the first-occurrence rename below.
            line = line.replaceAll("(java\\.io\\.)?Serializable", name);
          }

          // Only the first occurrence is replaced, so " Foo(" becomes " FooImpl(" while later uses
          // of Foo on the line stay.
          newLine = StringUtils.replace(line, name, nameImpl, 1);

        } else if (line.indexOf(DATA_PKG) > -1) {
          newLine = StringUtils.replace(line, DATA_PKG, "");
        } else {
          newLine = line;
        }

        writer.write(newLine);
        writer.newLine();

        // This tests the original line, so the imports follow only the package declaration.
        if (line.startsWith(PACKAGE)) {
          writer.write(imports);
        }
      }

      writer.flush();

    } finally {
      IOUtils.closeQuietly(fis);
      IOUtils.closeQuietly(fileWriter);
    }

  }

  /**
   * Returns one "import X.*;" line per distinct non-empty property value, followed by three fixed
   * imports. It returns "" when the properties are empty. HashSet gives no fixed order. No newline
   * follows the last value's import, so it shares a line with the java.util import.
   */
  private String doImports() throws Exception {

    StringWriter stringWriter = new StringWriter();
    BufferedWriter writer = new BufferedWriter(stringWriter);
    Properties p = getProperties();

    if (isEmpty(p.keySet())) {
      return "";
    }

    Set s = new HashSet(p.values());
    Iterator it = s.iterator();
    String next = null;

    try {

      while (it.hasNext()) {
        next = (String) it.next();

        if (StringUtils.isEmpty(next)) {
          continue;
        }

        writer.write("import ");
        writer.write(next);
        writer.write(".*;");

        if (it.hasNext()) {
          writer.newLine();
        }
      }

      writer.write("import java.util.*;");
      writer.newLine();
      writer.write("import java.sql.Blob;");
      writer.newLine();
      writer.write("import java.sql.Clob;");
      writer.flush();

      return stringWriter.getBuffer().toString();

    } finally {
      IOUtils.closeQuietly(stringWriter);
      IOUtils.closeQuietly(writer);
    }
  }

  /**
   * Writes the interface file with the package, the import block, a doc comment holding a marker
   * tag, a declaration extending java.io.Serializable, and one line per collected method.
   */
  private void doInterface(JavaSrcFile javaSrcFile, String imports) throws Exception {

    File concFile = new File(getOutputDir(), javaSrcFile.getConcreteSrcName());
    File interfaceFile = new File(getOutputDir(), javaSrcFile.getInterfaceSrcName());
    FileWriter fileWriter = new FileWriter(interfaceFile);
    BufferedWriter writer = new BufferedWriter(fileWriter);
    // Reads the Impl file that doConcreteImpl has just written, so the two calls must stay in this
    // order.
    String content = FileUtils.readFileToString(concFile, "utf8");

    try {

      writer.write("package " + javaSrcFile.getPackageName() + ";");
      writer.newLine();
      writer.write(imports);
      writer.newLine();
      writer.write("/**");
      writer.newLine();
      writer.write(" * @ncmiddlegen.file");
      writer.newLine();
      writer.write(" */");
      writer.newLine();
      writer.write("public interface " + javaSrcFile.getInterfaceName() + " extends java.io.Serializable {");

      // The methods come from a HashSet, so their order in the interface is unspecified and
      // duplicate signatures appear once.
      Set set = getMethods(content);
      Iterator it = set.iterator();

      while (it.hasNext()) {
        writer.newLine();
        writer.write(it.next().toString());
      }

      writer.newLine();
      writer.write("}");
      writer.flush();

    } finally {
      IOUtils.closeQuietly(fileWriter);
      IOUtils.closeQuietly(writer);
    }
  }

  /**
   * Turns matching lines into abstract declarations. For example "  public String getName() {"
   * trims and splits to public, String, getName(), {, which passes the get test. The text before
   * the last ")" plus ");" gives "public String getName();".
   */
  private Set getMethods(String content) throws IOException {

    BufferedReader reader = new BufferedReader(new StringReader(content));

    String line = null;
    Set set = new HashSet();
    String[] split = null;

    try {

      while ((line = reader.readLine()) != null) {

        if (line.indexOf("public ") <= -1) {
          continue;
        }

        line = line.trim();
        split = line.split(" ");
        // only public getters and setters become interface methods
        if (split.length < 3 || !split[2].startsWith("get") && !split[2].startsWith("set")) {
          continue;
        }

        line = StringUtils.substringBeforeLast(line, ")");
        line += ");";
        set.add(line);
      }

      return set;

    } finally {
      IOUtils.closeQuietly(reader);
    }
  }

  public boolean isEmpty(Object[] array) {
    if (array == null || array.length == 0) {
      return true;
    }
    return false;
  }

  private boolean isEmpty(Collection collection) {
    if (collection == null || collection.size() == 0) {
      return true;
    }
    return false;
  }

  public void addFileset(FileSet set) {
    filesets.add(set);
  }

  private final String getProjectDir() {
    return this.getProject().getBaseDir().getAbsolutePath();
  }

  public List getFilesets() {
    return filesets;
  }

  public void setFilesets(List filesets) {
    this.filesets = filesets;
  }

  public File getOutputDir() {
    return outputDir;
  }

  public void setOutputDir(File outputDir) {
    this.outputDir = outputDir;
  }

  public File getPropertiesFile() {
    return propertiesFile;
  }

  public void setPropertiesFile(File propertiesFile) {
    this.propertiesFile = propertiesFile;
  }

  /**
   * Set from propertiesFile during execute; JavaSrcFile and doImports read it through this getter.
   */
  public Properties getProperties() {
    return properties;
  }

  public void setProperties(Properties properties) {
    this.properties = properties;
  }

}
