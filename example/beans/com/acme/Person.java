/*
 * Holds a name and an age, both set by the constructor and each replaceable afterwards through its
 * own setter.
 */
package com.acme;

import java.io.Serializable;

public class Person implements Serializable {

  private String name;
  private int age;

  public Person(String name, int age) {
    this.name = name;
    this.age = age;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getAge() {
    return age;
  }

  public void setAge(int age) {
    this.age = age;
  }
}
