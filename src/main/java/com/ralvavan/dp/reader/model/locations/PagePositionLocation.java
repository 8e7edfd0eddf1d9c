/*
 * Reader location given as three integer indexes instead of a name: section, spread within that
 * section, and page within that spread. The no-argument constructor leaves all three at 0, and no
 * range is checked here, so negative or too large indexes are stored exactly as given.
 */
package com.ralvavan.dp.reader.model.locations;

/**
 * Starts at a page given by indexes: section (article), spread in it, and page in the spread.
 */
public class PagePositionLocation extends ReaderLocation {

    private static final long serialVersionUID = 1L;

    private int _numSection;
    private int _numSpread;
    private int _numPage;

    public PagePositionLocation() {
    }

    public PagePositionLocation(int numSection, int numSpread, int numPage) {
        _numSection = numSection;
        _numSpread = numSpread;
        _numPage = numPage;
    }

    public int getNumSection() {
        return _numSection;
    }

    public void setNumSection(int numSection) {
        _numSection = numSection;
    }

    public int getNumSpread() {
        return _numSpread;
    }

    public void setNumSpread(int numSpread) {
        _numSpread = numSpread;
    }

    public int getNumPage() {
        return _numPage;
    }

    public void setNumPage(int numPage) {
        _numPage = numPage;
    }
}
