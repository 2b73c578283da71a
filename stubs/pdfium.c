/* Stand-in for pdfium, a PDF renderer that is not to be had here: an empty library, which
 * PdfSignerWrapper pre-loads before the hashpdf library. */
