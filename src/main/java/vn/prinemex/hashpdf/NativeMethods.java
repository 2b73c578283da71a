/*
 * Declares, as a JNA Library mapping, native functions for initialising, building a block of data
 * to be signed, writing a signature into a PDF increment, and verifying a signature whose returned
 * string is released through FreeStringMemory.
 */
package vn.prinemex.hashpdf;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

public interface NativeMethods extends Library {
    long Init();

    long CreateDTBS(
            byte[] jsonParams,
            long jsonLen,
            LongByReference outSignCtx,
            PointerByReference outDtbsBase64Ptr,
            LongByReference outDtbsLen,
            LongByReference outEstimatedIncLen
    );

    long FinalizeSignature(
            long signCtx,
            byte[] rawSignature,
            int rawSigLen,
            byte[] outIncPdfBuffer,
            LongByReference inOutPdfLen
    );

    Pointer VerifyPdfSignature(String requestJson);
    void FreeStringMemory(Pointer ptr);
}
