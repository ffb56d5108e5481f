package lu.bribevan.validator.service.document;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Keep informations about the generated files from a document content downloaded from the CNS:
 * the PDF file, the page images and the image wrap page file.
 */
public final class DocumentContentDescriptor {

    /**
     * pdfFile and the page list are fixed at construction. imageWrapPageFile is null until
     * setImageWrapPageFile is called.
     */
    final Uri pdfFile;
    final ArrayList<Uri> pageImages;
    Uri imageWrapPageFile;

    /**
     * Initializes the DocumentContentDescriptor containing the PDF file generated from the
     * received byte content.
     *
     * @param pdfFile the generated PDF file
     */
    public DocumentContentDescriptor(Uri pdfFile) {
        // Starts empty. Pages keep the order in which addPageImage is called.
        this.pageImages = new ArrayList<>();
        this.pdfFile = pdfFile;
    }

    /**
     * Adds an image generated from a page of the document.
     *
     * @param imageFile the file describing a image representation of a page of the document
     */
    public void addPageImage(Uri imageFile) {
        pageImages.add(imageFile);
    }

    /**
     * Sets the image wrap page file.
     *
     * @param imageWrapPageFile the image file containing the document in pdf format inside a blank page image document
     */
    public void setImageWrapPageFile(Uri imageWrapPageFile) {
        this.imageWrapPageFile = imageWrapPageFile;
    }

    /**
     * Obtain a reference to the file containing the document in a blank document format.
     *
     * @return Uri referencing the generated file
     */
    public Uri getImageWrapPageFile() {
        // Null until setImageWrapPageFile has been called.
        return imageWrapPageFile;
    }

    /**
     * Obtain a reference to the PDF document.
     *
     * @return Uri referencing the generated pdf file
     */
    public Uri getPdfFile() {
        return pdfFile;
    }

    /**
     * Obtain a reference to the set of generated image files from the document pages.
     *
     * @return Uri array with img files for each of the pages
     */
    public Uri[] getPageImages() {
        // Returns a new array on each call, so changing it does not affect the stored list.
        return pageImages.toArray(new Uri[0]);
    }
}
