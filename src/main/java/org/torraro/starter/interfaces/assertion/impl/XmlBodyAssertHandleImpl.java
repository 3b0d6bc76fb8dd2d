/*
 * Asserts on a value inside an XML body: the payload's toString() is parsed into a DOM document,
 * and the assertion's field is evaluated on it as an XPath expression whose result comes back as a
 * string.
 */
package org.torraro.starter.interfaces.assertion.impl;

import java.io.ByteArrayInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.torraro.starter.interfaces.assertion.enums.AssertionSubject;
import org.torraro.starter.interfaces.assertion.model.HttpResponseData;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

@Component
public class XmlBodyAssertHandleImpl extends AbstractHttpAssertHandle {

    @Override
    protected Object extractValue(HttpResponseData responseData, String field) {
        Object body = responseData.getPayload();
        if (body == null) {
            return null;
        }
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // An empty protocol list blocks fetching external DTDs and schemas during parsing.
            documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            // With namespace awareness, an unprefixed XPath step matches only elements that are in
            // no namespace.
            documentBuilderFactory.setNamespaceAware(true);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // Text becomes bytes with the platform default charset before parsing.
            Document doc = documentBuilder.parse(new ByteArrayInputStream(body.toString().getBytes()));

            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xpath = xPathFactory.newXPath();

            // For /root/code over <root><code>0</code></root> this yields "0"; an expression that
            // matches nothing yields an empty string, not null.
            return xpath.evaluate(field, doc, XPathConstants.STRING);
        } catch (Exception e) {
            // Parse and XPath errors are rethrown here and then wrapped again by doAssert.
            throw new IllegalStateException(String.format("extract xml value by xpath error : %s", e.getMessage()));
        }
    }

    @Override
    public String assertionSubject() {
        return AssertionSubject.XML_BODY.name();
    }
}
