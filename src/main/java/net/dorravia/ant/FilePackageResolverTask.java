/*
 * Copies a Java source file under directoryName, at a path built from its package and its first
 * class or interface name. The content is written unchanged. execute reads the file named by
 * fileName and scans it line by line for both names. It then overwrites fileName with the derived
 * relative path, without ".java", so getFileName returns that path once execute has run. Any
 * failure, including a missing package or class, is rethrown as a BuildException.
 */
package net.dorravia.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class FilePackageResolverTask extends Task {

  private String directoryName;
  private String fileName;

  @Override
  public void execute() throws BuildException {
    try {

      File file = new File(fileName);
      String content = FileUtils.readFileToString(file, "utf8");

      BufferedReader reader = new BufferedReader(new StringReader(content));

      String packageName = null;
      String className = null;

      String line = null;
      while ((line = reader.readLine()) != null) {
        if (line.startsWith("package")) {
          // A line starting with "package" is handled before the class test, and later package
          // lines overwrite earlier ones; for example "package a.b;" yields "a.b".
          line = StringUtils.substringAfter(line, "package");
          line = line.trim();
          packageName = StringUtils.substringBefore(line, ";");
        } else if (line.matches("(\\w+ )*(class|interface) .*")) {
          // Dropping abstract and final makes "public final class Foo {" split into public, class,
          // Foo, {, so the name is always the third token.
          String[] split = line.replaceAll("\\b(abstract|final) ", "").split(" ");
          if (split[0].equals("public")
              && (split[1].equals("class") || split[1].equals("interface"))) {
            className = split[2];
            break;
          }
          // A matching declaration that is not "public class" or "public interface" stops the
          // task, for example a package-private "class Foo".
          throw new Exception("invalid format found for class definition: " + line);
        }
      }

      reader.close();

      if (StringUtils.isEmpty(packageName) || StringUtils.isEmpty(className)) {
        throw new Exception("empty packageName/className found");
      }

      String correctName = packageName + "." + className;
      // For example "a.b" and "Foo" give "a/b/Foo", which is also what getFileName returns
      // afterwards.
      fileName = StringUtils.replace(correctName, ".", "/");

      file = new File(directoryName, fileName + ".java");
      File parent = file.getParentFile();

      // forceMkdir creates every missing ancestor directory, so a fresh directoryName works.
      if (!parent.exists()) {
        FileUtils.forceMkdir(parent);
      }

      FileUtils.writeStringToFile(file, content, "utf8");

    } catch (Exception e) {
      throw new BuildException(e);
    }
  }

  public String getDirectoryName() {
    return directoryName;
  }

  public void setDirectoryName(String directoryName) {
    this.directoryName = directoryName;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }
}
