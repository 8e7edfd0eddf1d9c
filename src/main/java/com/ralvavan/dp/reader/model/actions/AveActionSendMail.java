/*
 * Action data holder typed TYPE_SEND_MAIL (817) by its constructor, carrying a subject, a body and
 * three recipient lists for to, cc and bcc.
 */
package com.ralvavan.dp.reader.model.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the mail composer. The recipient lists are never null.
 */
public class AveActionSendMail extends AveActionDescription {

    private static final long serialVersionUID = 1L;

    private String _subject;
    private String _body;
    /**
     * The lists are created here, and the getters return these same objects, so callers can add
     * recipients through addTo, addCC and addBCC or through the returned list. Addresses get no
     * duplicate, null or format check.
     */
    private List<String> _to = new ArrayList<String>();
    private List<String> _cc = new ArrayList<String>();
    private List<String> _bcc = new ArrayList<String>();

    public AveActionSendMail() {
        super(TYPE_SEND_MAIL);
    }

    public String getSubject() {
        return _subject;
    }

    public void setSubject(String subject) {
        _subject = subject;
    }

    public String getBody() {
        return _body;
    }

    public void setBody(String body) {
        _body = body;
    }

    public List<String> getTo() {
        return _to;
    }

    public void addTo(String address) {
        _to.add(address);
    }

    public List<String> getCC() {
        return _cc;
    }

    public void addCC(String address) {
        _cc.add(address);
    }

    public List<String> getBCC() {
        return _bcc;
    }

    public void addBCC(String address) {
        _bcc.add(address);
    }
}
