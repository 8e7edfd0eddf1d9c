package com.ralvavan.dp.reader.model;

/**
 * Bibliographic description of a document (the <document> node of documentInfo).
 */
public class AVEDocumentDescription {

    private String _title;
    private String _coverPath;
    private String _author;
    private String _bookID;
    private String _publisher;
    private String _creator;
    private String _freeText;

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getCoverPath() {
        return _coverPath;
    }

    public void setCoverPath(String coverPath) {
        _coverPath = coverPath;
    }

    public String getAuthor() {
        return _author;
    }

    public void setAuthor(String author) {
        _author = author;
    }

    public String getBookID() {
        return _bookID;
    }

    public void setBookID(String bookID) {
        _bookID = bookID;
    }

    public String getPublisher() {
        return _publisher;
    }

    public void setPublisher(String publisher) {
        _publisher = publisher;
    }

    public String getCreator() {
        return _creator;
    }

    public void setCreator(String creator) {
        _creator = creator;
    }

    public String getFreeText() {
        return _freeText;
    }

    public void setFreeText(String freeText) {
        _freeText = freeText;
    }
}
