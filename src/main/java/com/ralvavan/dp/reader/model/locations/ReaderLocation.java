package com.ralvavan.dp.reader.model.locations;

import java.io.Serializable;

/**
 * A place of a document where the reader starts (Intent extra "readerLocation").
 */
public abstract class ReaderLocation implements Serializable {

    private static final long serialVersionUID = 1L;
}
