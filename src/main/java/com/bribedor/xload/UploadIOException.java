package com.bribedor.xload;

import java.io.IOException;

// A package-private IOException used within the upload library.
final class UploadIOException extends IOException {


  /**
   * Both constructors are package-private, so only this package can create it.
   */
  UploadIOException() {
    super();
  }

  UploadIOException(String detailMessage) {
    super(detailMessage);
  }


}
