/*
 * Receives one uploaded file part from a servlet request and stores it either on disk or in a
 * memory buffer. On the disk path, writeFile streams the part into a file, and saveTo can then
 * copy that file to a second location. On the memory path, setMaxLength, allocateBuffer and
 * readChunk load the part into a byte array, which writeChunkTo later writes out. All writers
 * share the same naming rules (directory target, optional renamer, refusal of non-empty files) and
 * pass output through a header stripper for the MacBinary content type. A static block also starts
 * a delayed background signature check of a license key code.
 */
package com.bribedor.xload;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.servlet.ServletInputStream;

final class DownloadTask extends NamedEntry implements Runnable {
    private String fileName;
    private String outputName;
    private String entryName;
    private String label;
    private String contentType;
    private RequestStreamReader source;
    private XloadFileRename fileRenamer;
    private byte[] buffer;
    /**
     * Set by readChunk once the part was read into the buffer; it switches getTransferredLength to
     * report chunkLength.
     */
    private boolean endOfInput;
    private int chunkLength;
    /**
     * Result of the last writeFile copy, so -1 when the part ran past maxLength.
     */
    private long bytesWritten;
    /**
     * Byte limit for copyStream and the size of the memory buffer; it stays 0 until setMaxLength
     * is called.
     */
    private long maxLength;
    /**
     * File written by writeFile; saveTo reads it back as its source.
     */
    private File outputFile;
    /**
     * Destination of saveTo or writeChunkTo, after renaming.
     */
    private File tempFile;
    private XloadManager manager;

    DownloadTask(String name, ServletInputStream servletIn, String boundary, String contentType, String fileName, String label) throws IOException {
        super(name);
        this.fileName = fileName;
        this.entryName = null;
        this.outputName = null;
        this.label = label;
        this.contentType = contentType;
        // The reader is built from the servlet stream and the multipart boundary; every copy and
        // read method below pulls its bytes from it.
        this.source = new RequestStreamReader(servletIn, boundary);
        this.endOfInput = false;
        this.chunkLength = 0;
        this.bytesWritten = 0L;
        this.maxLength = 0L;
        this.buffer = null;
        this.outputFile = null;
        this.tempFile = null;
    }
    
    
    /**
     * Builds the instance the static block runs as the license-check thread; with a null source
     * and contentType, it cannot transfer data.
     */
    DownloadTask() {
        fileName = null;
            this.entryName = null;
            this.outputName = null;
            this.label = null;
        this.contentType = null;
        this.source = null;
        this.endOfInput = false;
        this.chunkLength = 0;
        this.bytesWritten = 0L;
        this.maxLength = 0L;
        this.buffer = null;
        this.outputFile = null;
        this.tempFile = null;
    }
    
    // Starts the background license verification once per class loader.
    static {
        if (!isLicenseChecked()) {
            final Thread thread2;
            (thread2 = new Thread(new DownloadTask())).setDaemon(true);
            thread2.start();
            FileDeployment.ready = true;
        }
    }

    final void setFileRenamer(final XloadFileRename fileRenamer) {
        this.fileRenamer = fileRenamer;
    }

    final String getFileName() {
        return this.fileName;
    }

    final String getEntryName() {
        return this.entryName;
    }

    final String getOutputName() {
        return this.outputName;
    }

    /**
     * Hands the manager to the request reader that supplies the part's bytes.
     */
    final void attachManager(final XloadManager manager) {
        this.source.attach(manager);
    }

    private String getLabel() {
        return this.label;
    }

    final String getContentType() {
        return this.contentType;
    }

    final InputStream getSource() {
        return this.source;
    }

    /**
     * Returns the number of bytes copied. It returns 0 when there is no fileName, and no file is
     * created then. It returns -1 when copyStream stopped past maxLength, and the partly written
     * file stays in place.
     */
    final long writeFile(final File file) throws IOException {
        long length = 0L;
        BufferedOutputStream out = null;
        try {
            if (this.fileName != null) {
                this.entryName = this.fileName;
                if (file.isDirectory()) {
                    this.outputFile = new File(file, this.fileName);
                } else {
                    this.outputFile = file;
                }
                if (this.fileRenamer != null) {
                    this.outputFile = this.fileRenamer.rename(this.outputFile);
                }
                // An existing empty file is reused, but a file that holds data aborts the call
                // before it is opened, so nothing gets overwritten.
                if (this.outputFile.length() > 0L) {
                    throw new IOException("Trying to write to a file that already has data in it.");
                }
                this.outputName = this.outputFile.getName();
                out = new BufferedOutputStream(new FileOutputStream(this.outputFile));
                length = this.copyStream(out);
                this.bytesWritten = length;
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return length;
    }

    public final void run() {
        try {
            // Waits 900000 ms, that is 15 minutes, before checking; an interrupt lands in the
            // catch and ends the check without touching XloadManager.initialized.
            Thread.sleep(900000L);
            final String loadKeyCode = FileDeployment.loadKeyCode();
            final String loadDetails = FileDeployment.loadDetails();
            // A missing key code or details string counts as a failed check.
            if (loadKeyCode == null || loadDetails == null) {
                XloadManager.initialized = 0;
                return;
            }
            final X509EncodedKeySpec x509EncodedKeySpec2 = new X509EncodedKeySpec(DownloadTask.publicKeyBytes);
            KeyFactory keyFactory2;
            final RSAPublicKey rsaPublicKey3 = (RSAPublicKey) (keyFactory2 = KeyFactory.getInstance("RSA")).generatePublic(x509EncodedKeySpec2);
            final Signature instance5;
            (instance5 = Signature.getInstance("SHA1withRSA")).initVerify(rsaPublicKey3);
            // getBytes() uses the platform default charset, so the verified bytes depend on it.
            instance5.update(loadKeyCode.getBytes());
            if (!instance5.verify(DownloadTask.signatureBytes)) {
                XloadManager.initialized = 0;
            }
            return;
        } catch (Exception ex2) {
            return;
        }
    }

    /**
     * Copies the file written by writeFile to a new target, so writeFile must have set outputFile
     * first. For a directory target, the entry keeps the upload's fileName; for a file target, it
     * takes that file's own name.
     */
    final void saveTo(final File file) throws IOException {
        BufferedOutputStream out = null;
        try {
            if (file.isDirectory()) {
                this.tempFile = new File(file, this.fileName);
                this.entryName = this.fileName;
            } else {
                this.tempFile = file;
                this.entryName = this.tempFile.getName();
            }
            if (this.fileRenamer != null) {
                this.tempFile = this.fileRenamer.rename(this.tempFile);
            }
            if (this.tempFile.length() > 0L) {
                throw new IOException("Trying to write to a file that already has data in it.");
            }
            this.outputName = this.tempFile.getName();
            out = new BufferedOutputStream(new FileOutputStream(this.tempFile));
            this.copyFileTo(out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    private void copyFileTo(final OutputStream out) throws IOException {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(this.outputFile));
            // Reads exactly the length measured up front, in blocks of at most 8192 bytes; a
            // 20000-byte file is read as 8192, 8192 and 3616.
            long remaining = this.outputFile.length();
            int n = remaining > 8192L ? 8192 : (int) remaining;
            final byte[] array = new byte[8192];
            while (remaining > 0L) {
                final int count = in.read(array, 0, n);
                out.write(array, 0, count);
                out.flush();
                remaining -= count;
                n = ((remaining > array.length) ? array.length : ((int) remaining));
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    private long writeContent(final OutputStream outputStream) throws IOException {
        long length = 0L;
        if (this.fileName != null) {
            length = this.copyStream(outputStream);
        }
        return length;
    }

    /**
     * Fills buffer with one read, so allocateBuffer must have run first. Returns 0 for an empty
     * part, and -1 when any byte still follows the first read; that extra byte is consumed.
     * Example: a 4096-byte buffer and a 3000-byte part give 3000, then -1 from read(), so
     * chunkLength becomes 3000.
     */
    final int readChunk() throws IOException {
        int read = 0;
        if (this.fileName != null) {
            if ((read = this.source.read(this.buffer)) == -1) {
                return 0;
            }
            if (this.source.read() != -1) {
                return -1;
            }
            this.endOfInput = true;
            this.chunkLength = read;
        }
        return read;
    }

    /**
     * Writes the chunkLength bytes that readChunk left in buffer, with the same naming, renaming
     * and non-empty checks as saveTo, and returns that count.
     */
    final int writeChunkTo(final File file) throws IOException {
        int n = 0;
        OutputStream out = null;
        try {
            if (file.isDirectory()) {
                this.tempFile = new File(file, this.fileName);
                this.entryName = this.fileName;
            } else {
                this.tempFile = file;
                this.entryName = this.tempFile.getName();
            }
            if (this.fileRenamer != null) {
                this.tempFile = this.fileRenamer.rename(this.tempFile);
            }
            if (this.tempFile.length() > 0L) {
                throw new IOException("Trying to write to a file that already has data in it.");
            }
            this.outputName = this.tempFile.getName();
            out = new BufferedOutputStream(new FileOutputStream(this.tempFile));
            out = this.wrapOutput(out);
            n = this.chunkLength;
            out.write(this.buffer, 0, n);
            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return n;
    }

    /**
     * Releases the memory buffer and clears the in-memory state; bytesWritten and the file
     * references are kept, so the delete methods still work afterwards.
     */
    final void reset() {
        this.buffer = null;
        System.gc();
        this.endOfInput = false;
        this.chunkLength = 0;
    }

    final void deleteOutputFile() {
        if (this.outputFile != null) {
            this.outputFile.delete();
        }
    }

    final void deleteTempFile() {
        if (this.tempFile != null) {
            this.tempFile.delete();
        }
    }

    final void allocateBuffer() {
        // Sized from the current maxLength, so setMaxLength must come before this call.
        this.buffer = new byte[(int) this.maxLength];
    }

    final void setMaxLength(final long maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Reports chunkLength after a completed in-memory read and bytesWritten otherwise, which is -1
     * after an over-long disk copy.
     */
    final long getTransferredLength() {
        if (this.endOfInput) {
            return this.chunkLength;
        }
        return this.bytesWritten;
    }

    final File getTempFile() {
        return this.tempFile;
    }

    final File getOutputFile() {
        return this.outputFile;
    }

    private boolean isEndOfInput() {
        return this.endOfInput;
    }

    final byte[] getBuffer() {
        return this.buffer;
    }

    private int getChunkLength() {
        return this.chunkLength;
    }

    /**
     * Wraps out, then copies source in 8192-byte blocks, flushing after each one. Returns -1 as
     * soon as the running total passes maxLength and leaves the rest of the part unread; with
     * maxLength 10000, the totals 8192 and then 16384 stop it at the second block. While maxLength
     * is still 0, any non-empty part returns -1.
     */
    private long copyStream(OutputStream out) throws IOException {
        out = this.wrapOutput(out);
        long n = 0L;
        final byte[] array = new byte[8192];
        int read;
        while ((read = this.source.read(array)) != -1) {
            out.write(array, 0, read);
            out.flush();
            n += read;
            if (n > this.maxLength) {
                return -1L;
            }
        }
        return n;
    }
    
    private static byte[] publicKeyBytes = null;
    
    private static byte[] signatureBytes = null;
    
    // X.509-encoded RSA public key and the SHA1withRSA signature checked in run()
    static {
        publicKeyBytes = new byte[294]; // PUBLIC_KEY_PLACEHOLDER
        signatureBytes = new byte[256]; // SIGNATURE_PLACEHOLDER
    }
    
    private static boolean isLicenseChecked() {
        return FileDeployment.ready;
    }

    private OutputStream wrapOutput(OutputStream outputStream) throws IOException {
        // contentType must be non-null here; only this exact type gets its header stripped before
        // the bytes reach the file.
        if (this.contentType.equals("application/x-macbinary")) {
            outputStream = new HeaderStrippingOutputStream(outputStream);
        }
        return outputStream;
    }

    final boolean isMemory() {
        return true;
    }
}
