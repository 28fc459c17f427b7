/*
 * Empty class, with no fields or methods, holding no state.
 */
package com.drarovik.timekeeperusls.Models;

public class Person {
}
