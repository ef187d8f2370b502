/*
 * Logs a table of the project's targets in three sections: the default target, targets with a
 * description, and targets without one. The no-argument printTargets walks every target once and
 * builds a TargetHelp record for each named target. While doing so it tracks the longest target
 * name and the longest file name across all sections. The overloaded printTargets then sorts one
 * section by name and pads each column to those shared widths, so the columns line up between
 * sections. The project field is set only in execute, so both helpers depend on execute running
 * first.
 */
package net.dorravia.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;

public class HelpTask extends Task {

  /**
   * Sorts TargetHelp records by their name property, read through the public getName accessor.
   */
  private static final BeanComparator BEAN_COMPARATOR = new BeanComparator("name");

  private Project project;

  @Override
  public void execute() throws BuildException {

    this.project = getProject();

    printTargets();
  }

  @SuppressWarnings("unchecked")
  private void printTargets() {

    String baseDir = project.getBaseDir().toString();
    int targetNameLength = 0;
    int fileNameLength = 0;
    Enumeration<Target> targets = project.getTargets().elements();
    String defaultTargetName = project.getDefaultTarget();
    TargetHelp targetHelp = null;
    Target currentTarget = null;
    String targetName = null;
    String targetDescription = null;
    List<String> targetDependencyNames = null;
    Enumeration it = null;
    List topTargetHelps = new ArrayList();
    List subTargetHelps = new ArrayList();
    List defaultTargetHelps = new ArrayList();
    String fileName = null;

    while (targets.hasMoreElements()) {
      currentTarget = targets.nextElement();
      targetName = currentTarget.getName();

      // Targets with an empty name are left out of every section and do not affect the column
      // widths.
      if (targetName.equals("")) {
        continue;
      }

      targetDescription = currentTarget.getDescription();

      it = currentTarget.getDependencies();

      // defaultString turns a missing location file name into "", so the length check further down
      // never sees null.
      fileName = StringUtils.defaultString(currentTarget.getLocation().getFileName());

      targetDependencyNames = new ArrayList();

      if (!StringUtils.isEmpty(fileName)) {
        fileName = StringUtils.removeStart(fileName, baseDir + File.separator);
      }

      while (it.hasMoreElements()) {
        targetDependencyNames.add((String) it.nextElement());
      }

      targetHelp = new TargetHelp();
      targetHelp.setName(targetName);
      targetHelp.setDescription(targetDescription);
      targetHelp.setFileName(fileName);
      targetHelp.setDependencyNames(targetDependencyNames);

      // The default target gets its own section even when it has a description, so it is never
      // listed twice.
      if (targetName.equals(defaultTargetName)) {
        defaultTargetHelps.add(targetHelp);
      } else if (StringUtils.isEmpty(targetDescription)) {
        subTargetHelps.add(targetHelp);
      } else {
        topTargetHelps.add(targetHelp);
      }

      if (targetName.length() > targetNameLength) {
        targetNameLength = targetName.length();
      }

      if (fileName.length() > fileNameLength) {
        fileNameLength = fileName.length();
      }
    }

    printTargets(defaultTargetHelps, "Default target:", targetNameLength, fileNameLength);
    printTargets(topTargetHelps, "Main targets:", targetNameLength, fileNameLength);
    printTargets(subTargetHelps, "Other targets:", targetNameLength, fileNameLength);

  }

  /**
   * Builds a single log message made of a header row, one row per target and a trailing blank
   * line. Each row holds a leading space, the name padded to the name width plus two, the file
   * name padded the same way, the description, and the dependencies in parentheses.
   */
  private void printTargets(List targetHelps, String targetHeader, int targetNameLength,
      int fileNameLength) {

    Collections.sort(targetHelps, BEAN_COMPARATOR);

    String lSep = System.getProperty("line.separator");

    // padding strings are doubled until they are longer than the widest column entry
    String targetNamePad = "    ";
    String fileNamePad = "    ";
    // For example, a widest name of 9 doubles the pad from 4 to 8 and then to 16 spaces, enough
    // for the 10 spaces a one-letter name needs.
    while (targetNamePad.length() <= targetNameLength) {
      targetNamePad += targetNamePad;
    }

    while (fileNamePad.length() <= fileNameLength) {
      fileNamePad += fileNamePad;
    }

    String fileHeader = "File Name:";
    String descriptionHeader = "Description (Dependencies):";

    StringBuffer msg = new StringBuffer();
    // Math.max keeps the padding at zero when a header is longer than the column; "Default
    // target:" has 15 characters, so a name width of 9 adds no spaces.
    msg.append(targetHeader).append(targetNamePad.substring(0,
        Math.max(0, targetNameLength - targetHeader.length() + 2)));
    msg.append(fileHeader).append(
        fileNamePad.substring(0, Math.max(0, fileNameLength - fileHeader.length() + 2)));
    msg.append(descriptionHeader).append(lSep);

    String targetName = null;
    String targetDescription = null;
    String fileName = null;
    TargetHelp targetHelp = null;
    List dependencies = null;
    int dependencySize = 0;

    for (int i = 0; i < targetHelps.size(); i++) {
      targetHelp = (TargetHelp) targetHelps.get(i);
      targetName = targetHelp.getName();
      targetDescription = targetHelp.getDescription();
      fileName = targetHelp.getFileName();
      dependencies = targetHelp.getDependencyNames();

      // With a name width of 9, "jar" gets 8 spaces, so the file column starts at the same offset
      // on every row.
      msg.append(" ").append(targetName).append(
          targetNamePad.substring(0, targetNameLength - targetName.length() + 2));

      msg.append(fileName).append(
          fileNamePad.substring(0, fileNameLength - fileName.length() + 2));

      if (StringUtils.isEmpty(targetDescription) == false) {
        msg.append(targetDescription).append(" ");
      }

      dependencySize = dependencies.size();

      if (dependencySize > 0) {
        msg.append("(");
        for (int j = 0; j < dependencySize; j++) {
          msg.append(dependencies.get(j)).append(", ");
        }
        // Removes the trailing ", " left by the loop, so dependencies a and b print as "(a, b)".
        msg.delete(msg.length() - 2, msg.length()).append(")");
      }

      msg.append(lSep);
    }

    msg.append(lSep);

    // The whole table goes out as one message through the project's log at its default level.
    project.log(msg.toString());
  }

  /**
   * One table row. It holds public accessors so that the name comparator can read the name
   * property.
   */
  public class TargetHelp {

    private String name;
    private String description;
    private String fileName;
    private List dependencyNames = new ArrayList();

    public List getDependencyNames() {
      return dependencyNames;
    }

    public void setDependencyNames(List dependencyNames) {
      this.dependencyNames = dependencyNames;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getFileName() {
      return fileName;
    }

    public void setFileName(String fileName) {
      this.fileName = fileName;
    }

  }

}
