package com.bribedor.xload;

import java.io.File;
import java.util.Comparator;

// This class is an object that compares files to see which
// of them is smaller according to a given criteria, set up
// with the constructor
final class FileComparator implements Comparator {


  /**
   * Codes are 1 for name, 2 for size and 3 for last modified. Any other code fails only when
   * compare runs, not at construction.
   */
  private int sortBy;
  private boolean ascending;


  // The constructor for the class
  FileComparator(int sortBy, boolean ascending) {
    this.sortBy = sortBy;
    this.ascending = ascending;
  }


  // The comparison method for the class
  public final int compare(Object objFirst, Object objSecond)
  throws XloadIncorrectSortByCodeException {
    // Cast the first argument to a File object
    File first = (File)objFirst;
    // Cast the second argument to a File object
    File second = (File)objSecond;
    // First check the parameter sortBy (can be one of:
    // filename, filesize, or date last modified) to see
    // which type of files we have to compare
    int result = 0;
    switch(sortBy) {
      // Meaning, sort by name
      case 1:
        // Lowercasing makes the order case-insensitive. "alpha" then sorts before "Zeta", although
        // 'Z' comes before 'a' in raw char order.
        String firstName = (first.getName()).toLowerCase();
        String secondName = (second.getName()).toLowerCase();
        result = firstName.compareTo(secondName);
        // If the user wants descending order, reverse the result
        if(ascending == false) {
          result = -result;
        }
        // Return the comparison between the two strings result
        return result;
        // Meaning, sort by size
      case 2:
        // Directories count as size 0, so they sort together with empty files.
        long firstSize = 0;
        long secondSize = 0;
        if(first.isDirectory() == false) {
          firstSize = first.length();
        }
        if(second.isDirectory() == false) {
          secondSize = second.length();
        }
        // Explicit comparison is used because the difference of two longs cannot be returned as an
        // int without overflow.
        if(firstSize < secondSize) {
          result = -1;
        } else if(firstSize == secondSize) {
          result = 0;
        } else {
          result = 1;
        }
        // If the user wants descending order, reverse the result
        if(ascending == false) {
          result = -result;
        }
        // Return the comparison between the two file sizes result
        return result;
        // Meaning, sort by date and time last modified
      case 3:
        // File.lastModified returns 0 for a missing file, so such files sort as the oldest.
        long firstTime = first.lastModified();
        long secondTime = second.lastModified();
        if(firstTime < secondTime) {
          result = -1;
        } else if(firstTime == secondTime) {
          result = 0;
        } else {
          result = 1;
        }
        // If the user wants descending order, reverse the result
        if(ascending == false) {
          result = -result;
        }
        // Return the comparison between the two modification times result
        return result;
      default:
        // A sort over fewer than two files never calls compare, so a bad code may go unnoticed
        // there.
        throw new XloadIncorrectSortByCodeException(
        String.valueOf(sortBy));
    }
  }


}
