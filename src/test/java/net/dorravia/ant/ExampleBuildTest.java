/*
 * Loads example/build.xml into a new Ant Project before each test, runs one or more of its
 * targets, and checks the properties, files or log text they leave behind. The setup method points
 * the out property at a temporary folder and sends all logger output to an in-memory buffer. The
 * tests then read outputs from that folder and that buffer. JUnit creates a fresh instance for
 * each test, so every test gets its own Project, buffer and folder. Some tests replace user
 * properties such as text, java.file or beans to aim a target at other input.
 */
package net.dorravia.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the targets of example/build.xml through Ant, with its outputs in a temporary folder.
 */
public class ExampleBuildTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Project project;
  private File out;
  /**
   * Receives both normal and error output from the logger, so tests can assert on the text a
   * target printed.
   */
  private ByteArrayOutputStream log = new ByteArrayOutputStream();

  @Before
  public void loadExampleBuild() throws Exception {
    // Created first so that its path can be passed to the build as the out property.
    out = tmp.newFolder("out");
    project = new Project();
    project.init();
    // surefire's basedir system property would otherwise stand for the build file's basedir
    project.setBasedir(new File("example").getAbsolutePath());
    // Ant property tasks cannot change a user property, so this value wins over any out that the
    // build file sets itself.
    project.setUserProperty("out", out.getPath());
    DefaultLogger logger = new DefaultLogger();
    // Only messages of info priority and above reach the buffer, so verbose and debug lines stay
    // out of the help text that is parsed below.
    logger.setMessageOutputLevel(Project.MSG_INFO);
    // Autoflush puts each message into the buffer as soon as it is printed.
    logger.setOutputPrintStream(new PrintStream(log, true));
    logger.setErrorPrintStream(new PrintStream(log, true));
    project.addBuildListener(logger);
    // Comes after the basedir, properties and listener are set, because parsing runs the build
    // file's top-level tasks and logs through the listener.
    ProjectHelper.configureProject(project, new File("example/build.xml"));
  }

  @Test
  public void helpListsTargetsInThreeGroups() {
    project.executeTarget("help");
    // Line endings become \n so that the patterns below, which match on \n, also work where the
    // platform separator is \r\n.
    String text = StringUtils.replace(log.toString(), System.getProperty("line.separator"), "\n");

    // Splits the log into three sections at their headings. If a heading is missing,
    // substringBetween returns null and the matches call below throws instead of failing the
    // assertion.
    String defaults = StringUtils.substringBetween(text, "Default target:", "Main targets:");
    String main = StringUtils.substringBetween(text, "Main targets:", "Other targets:");
    String other = StringUtils.substringAfter(text, "Other targets:");
    // (?s) lets .* cross line breaks, so each pattern can find its row anywhere in its section. A
    // row is a space, the target name, padding, the file name and the description.
    assertTrue(defaults, defaults.matches("(?s).*\n help +build\\.xml +Lists the targets of this build file \n.*"));
    assertTrue(main, main.matches("(?s).*\n extract +build\\.xml +Writes an interface .* \\(init\\)\n.*"));
    // The (init) in the extract row has no spaces around the name, so this check only catches init
    // listed as a row of its own.
    assertFalse(main, main.contains(" init "));
    // The two rows must be adjacent, with all directly followed by init. The spaces after init's
    // file name stand for its empty description.
    assertTrue(other, other.matches("(?s).*\n all +build\\.xml +\\(toupper, tolower, resolve, extract\\)\n"
        + " init +build\\.xml +\n.*"));
  }

  @Test
  public void caseTasksSetTheChangedString() {
    project.executeTarget("toupper");
    project.executeTarget("tolower");
    assertEquals("HELLO ANT", project.getProperty("text.upper"));
    assertEquals("hello ant", project.getProperty("text.lower"));
  }

  @Test
  public void caseTasksSetNothingForAnEmptyString() {
    // Set before the targets run, so it replaces whatever text value the build file gives.
    project.setUserProperty("text", "");
    project.executeTarget("toupper");
    project.executeTarget("tolower");
    // Empty input leaves both results unset rather than set to an empty string.
    assertNull(project.getProperty("text.upper"));
    assertNull(project.getProperty("text.lower"));
  }

  @Test
  public void packageResolverCopiesByDeclaredPackage() throws Exception {
    project.executeTarget("resolve");
    // The copy must match the source exactly and sit under a path built from its package line.
    assertEquals(FileUtils.readFileToString(new File("example/beans/com/acme/Person.java"), "utf8"),
        FileUtils.readFileToString(new File(out, "resolved/com/acme/Person.java"), "utf8"));
  }

  @Test
  public void packageResolverFailsWithoutPackageLine() throws Exception {
    File noPackage = tmp.newFile("C.java");
    FileUtils.writeStringToFile(noPackage, "public class C {\n}\n", "utf8");
    project.setUserProperty("java.file", noPackage.getPath());
    try {
      project.executeTarget("resolve");
      fail("a file without a package line was resolved");
    } catch (BuildException expected) {
      // Checks that the failure comes from the resolver's own message and not from some other
      // error in the target.
      assertTrue(expected.getMessage().contains("empty packageName/className"));
    }
  }

  @Test
  public void packageResolverReadsFinalClassAfterCommentOnClass() throws Exception {
    File finalClass = tmp.newFile("D.java");
    // A javadoc comment between the package line and a final class must not keep the resolver from
    // finding the class name.
    FileUtils.writeStringToFile(finalClass, "package p;\n\n/** A data class. */\npublic final class D {\n}\n", "utf8");
    project.setUserProperty("java.file", finalClass.getPath());
    project.executeTarget("resolve");
    assertTrue(new File(out, "resolved/p/D.java").isFile());
  }

  @Test
  public void interfaceExtractorWritesImplAndInterface() throws Exception {
    project.executeTarget("extract");
    File api = new File(out, "extracted/com/acme/api");
    String impl = FileUtils.readFileToString(new File(api, "PersonImpl.java"), "utf8");
    String iface = FileUtils.readFileToString(new File(api, "Person.java"), "utf8");

    assertTrue(impl, impl.startsWith("package com.acme.api;\n"));
    assertTrue(impl, impl.contains("public class PersonImpl implements Person {"));
    assertTrue(impl, impl.contains("  public PersonImpl(String name, int age) {"));
    assertTrue(iface, iface.startsWith("package com.acme.api;\n"));
    assertTrue(iface, iface.contains("public interface Person extends java.io.Serializable {"));
    for (String method : new String[] {"public String getName();", "public void setName(String name);",
        "public int getAge();", "public void setAge(int age);"}) {
      assertTrue(iface, iface.contains("\n" + method + "\n"));
    }
    // Compiling both outputs together proves that they form valid Java. A result of 0 means
    // success, and the null arguments leave the compiler's messages on the console.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
        tmp.newFolder("classes").getPath(), new File(api, "PersonImpl.java").getPath(),
        new File(api, "Person.java").getPath()));
  }

  @Test
  public void interfaceExtractorReadsOtherDeclarationStyles() throws Exception {
    // Creates data/p, so the bean sits in a directory that matches its package declaration.
    File beans = tmp.newFolder("data", "p");
    // a qualified Serializable and a constructor with its brace on the next line
    FileUtils.writeStringToFile(new File(beans, "D.java"), "package p;\n\n"
        + "public class D implements java.io.Serializable {\n  public D()\n  {\n  }\n\n"
        + "  public int getX() {\n    return 0;\n  }\n}\n", "utf8");
    // Scanning starts at data, one level above the package directory.
    project.setUserProperty("beans", beans.getParent());
    project.executeTarget("extract");
    // The expected path shows that this bean's output goes to example/corp/common, not to p.
    String impl = FileUtils.readFileToString(new File(out, "extracted/example/corp/common/DImpl.java"), "utf8");
    String iface = FileUtils.readFileToString(new File(out, "extracted/example/corp/common/D.java"), "utf8");
    assertTrue(impl, impl.contains("public class DImpl implements D {"));
    assertTrue(iface, iface.contains("\npublic int getX();\n"));
  }

  @Test
  public void interfaceExtractorFailsTheBuildWhenAFileCannotBeWritten() throws Exception {
    // A plain file in the place of the com directory makes creating com/acme/api fail.
    FileUtils.touch(new File(out, "extracted/com"));
    try {
      project.executeTarget("extract");
      fail("the build passed although the output package dir could not be made");
    } catch (BuildException expected) {
      // No output file may appear once the directory step has failed.
      assertFalse(new File(out, "extracted/com/acme/api/PersonImpl.java").exists());
    }
  }

  @Test
  public void interfaceExtractorWritesNothingWithoutOutputDir() {
    // the target's own tasks only, without the init target that creates the output dir
    project.getTargets().get("extract").execute();
    // With init skipped, extract must not create the output directory or any files by itself.
    assertEquals(0, out.list().length);
  }
}
