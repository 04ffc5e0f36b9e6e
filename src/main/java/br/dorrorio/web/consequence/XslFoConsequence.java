/*
 * Turns a page's output into a binary document with Apache FOP. It forwards to the configured URL
 * and captures what the page writes as text. That text is fed as XSL-FO through an identity
 * transform into FOP, which renders to the MIME type the action put in output under "contentType".
 * The bytes and their length go back into the action output for StreamConsequence to send on the
 * real response. Transform or FOP errors are logged and raised as ConsequenceException with a
 * short message.
 */
package br.dorrorio.web.consequence;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.mentawai.core.Action;
import org.mentawai.core.Consequence;
import org.mentawai.core.ConsequenceException;
import org.mentawai.core.Forward;
import org.mentawai.core.StreamConsequence;
import org.mentawai.util.CharResponseWrapper;

public class XslFoConsequence implements Consequence {

    /**
     * Target of the forward whose text output must be XSL-FO markup.
     */
    private String url;

    public XslFoConsequence(String url) {
        this.url = url;
    }

    @Override
    public void execute(Action action, String actionResult, HttpServletRequest req, HttpServletResponse res) throws ConsequenceException {
        Forward forward = new Forward(url);
        StreamConsequence streamConsequence = new StreamConsequence();

        // Because getOutputStream throws, only writer output is captured; a page that writes bytes
        // fails with IllegalStateException.
        CharResponseWrapper charResponse = new CharResponseWrapper(res) {
            // A página escreve no writer: o Jetty, ao fim do forward, fecha getOutputStream() e fecharia a resposta real
            @Override
            public ServletOutputStream getOutputStream() {
                throw new IllegalStateException("getWriter() em uso");
            }
        };
        // After the forward, charResponse.toString() holds all the text the page wrote.
        forward.execute(action, actionResult, req, charResponse);


        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FopFactory fopFactory = FopFactory.newInstance();
        TransformerFactory tFactory = TransformerFactory.newInstance();

        try {
            // The action must set "contentType" first, for example "application/pdf"; FOP renders
            // into the in-memory buffer.
            Fop fop = fopFactory.newFop((String) action.getOutput().getValue("contentType"), baos);

            // A transformer with no stylesheet only copies the FO text as SAX events into FOP's
            // handler.
            Transformer transformer = tFactory.newTransformer();

            Source src = new StreamSource(new StringReader(charResponse.toString()));
            Result result = new SAXResult(fop.getDefaultHandler());

            transformer.transform(src, result);

            byte[] bytes = baos.toByteArray();

            // Set together with the bytes so the StreamConsequence below can send them along with
            // the same output's contentType.
            action.getOutput().setValue("contentLength", bytes.length);

            action.getOutput().setValue("stream", bytes);

            // Uses the original response, not the wrapper, so the document reaches the client.
            streamConsequence.execute(action, actionResult, req, res);
        } catch (TransformerException ex) {
            // The full cause goes to the log; the caller gets only the short message.
            Logger.getLogger(XslFoConsequence.class.getName()).log(Level.SEVERE, null, ex);
            throw new ConsequenceException("Erro no processamento do XML.");
        } catch (FOPException ex) {
            // Same handling for rendering errors raised by FOP itself.
            Logger.getLogger(XslFoConsequence.class.getName()).log(Level.SEVERE, null, ex);
            throw new ConsequenceException("Erro na geração do documento.");
        }
    }
}
