package com.ralvavan.xml.zave;

/**
 * A device a cinematic is made for; AFAveCinematic only holds it.
 */
public class AFAveDevice {
}
