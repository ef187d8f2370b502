/*
 * Describes one input Java source file and derives the names used to generate from it. The simple
 * name comes from the file name, and the target package comes from a property lookup. The file's
 * directory path below projectDirName, in dot form, plus "." and the simple name, forms the lookup
 * key; a fixed default package is used when the key has no value. The constructor checks that the
 * file exists and then computes every field once, and the getters combine those fields into the
 * Impl and interface names and relative output paths.
 */
package net.dorravia.ant;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class JavaSrcFile {

  private static final String SEPARATOR = File.separator;

  private static final String JAVA_EXT = ".java";

  private File srcFile;
  private String name;
  private String origSrcFileName;
  private String packageName;
  private String constructorValue;

  public JavaSrcFile(File srcFile, String projectDirName, Properties properties) {

    this.srcFile = srcFile;

    if (!srcFile.exists()) {
      throw new RuntimeException("srcFile: " + srcFile.getAbsolutePath() + " does not exist");
    }

    init(srcFile, projectDirName, properties);

  }

  private void init(File srcFile, String projectDirName, Properties properties) {

    this.origSrcFileName = srcFile.getName();
    this.name = getName(this.origSrcFileName);
    // For example " Foo(" is what identifies constructor lines during the Impl rewrite.
    this.constructorValue = " " + name + "(";

    String pkgName = getPackageName(srcFile, projectDirName);
    pkgName = toDotNotation(pkgName);
    // For example .../src/a/b/Foo.java with projectDirName "src" gives "a/b", then "a.b", then the
    // key "a.b.Foo".
    pkgName = properties.getProperty(pkgName + "." + this.getName());

    packageName = StringUtils.isEmpty(pkgName) ? "example.corp.common" : pkgName;
  }

  public static String toDotNotation(String s) {
    return StringUtils.replace(s, SEPARATOR, ".");
  }

  public static String toSlashNotation(String s) {
    return StringUtils.replace(s, ".", SEPARATOR);
  }

  /**
   * Takes the absolute path before the file name, keeps what follows the first occurrence of
   * projectDirName, and trims one leading and one trailing separator.
   */
  private String getPackageName(File srcFile, String projectDirName) {

    String tmp = StringUtils.substringBefore(srcFile.getAbsolutePath(), this.getOrigSrcFileName());
    tmp = StringUtils.substringAfter(tmp, projectDirName);

    if (tmp.startsWith(SEPARATOR)) {
      tmp = StringUtils.substringAfter(tmp, SEPARATOR);
    }

    if (tmp.endsWith(SEPARATOR)) {
      tmp = StringUtils.substringBeforeLast(tmp, SEPARATOR);
    }

    return tmp;
  }

  private String getName(String srcFilename) {
    return StringUtils.substringBeforeLast(srcFilename, JAVA_EXT);
  }

  /**
   * Always appends the suffix, so Foo gives FooImpl.
   */
  public String getConcreteName() {
    return getName() + "Impl";
  }

  /**
   * Cuts at the first "Impl", so FooImpl gives Foo, while Foo stays unchanged.
   */
  public String getInterfaceName() {
    String tmp = getName();

    if (tmp.indexOf("Impl") > -1) {
      tmp = StringUtils.substringBefore(tmp, "Impl");
    }

    return tmp;
  }

  /**
   * For example package a.b and name Foo give a/b/Foo.java, using the platform separator.
   */
  public String getInterfaceSrcName() {
    return toSlashNotation(getPackageName()) + SEPARATOR + getInterfaceName() + JAVA_EXT;
  }

  public String getConcreteSrcName() {
    return toSlashNotation(getPackageName()) + SEPARATOR + getConcreteName() + JAVA_EXT;
  }

  public String getOrigSrcFileName() {
    return origSrcFileName;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getDotPackageName() {
    return toDotNotation(getPackageName());
  }

  public String getName() {
    return name;
  }

  public String getConstructorValue() {
    return constructorValue;
  }

  public File getSrcFile() {
    return srcFile;
  }

}
