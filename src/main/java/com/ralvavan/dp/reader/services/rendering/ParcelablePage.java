/*
 * Carries one page to render as a preview through a Parcel: the public constructor fills the three
 * fields, writeToParcel writes them, and CREATOR rebuilds the object through the Parcel
 * constructor.
 */
package com.ralvavan.dp.reader.services.rendering;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A page of a PDF to render as a preview: the PDF file, the page index in it and the largest side
 * of the preview in pixels.
 */
public class ParcelablePage implements Parcelable {

    private String _pdfPath;
    private int _pageIndexInPdf;
    private int _maxPreviewSize;

    public ParcelablePage(String pdfPath, int pageIndexInPdf, int maxPreviewSize) {
        _pdfPath = pdfPath;
        _pageIndexInPdf = pageIndexInPdf;
        _maxPreviewSize = maxPreviewSize;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (string, page index, size);
     * changing one side without the other shifts every value after it.
     */
    protected ParcelablePage(Parcel in) {
        _pdfPath = in.readString();
        _pageIndexInPdf = in.readInt();
        _maxPreviewSize = in.readInt();
    }

    public String getPdfPath() {
        return _pdfPath;
    }

    public int getPageIndexInPdf() {
        return _pageIndexInPdf;
    }

    public int getMaxPreviewSize() {
        return _maxPreviewSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_pdfPath);
        dest.writeInt(_pageIndexInPdf);
        dest.writeInt(_maxPreviewSize);
    }

    /**
     * The Parcelable contract requires this field, and the platform looks it up by this name to
     * unpack single instances and arrays.
     */
    public static final Parcelable.Creator<ParcelablePage> CREATOR = new Parcelable.Creator<ParcelablePage>() {

        @Override
        public ParcelablePage createFromParcel(Parcel in) {
            return new ParcelablePage(in);
        }

        @Override
        public ParcelablePage[] newArray(int size) {
            return new ParcelablePage[size];
        }
    };
}
