import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.mustangproject.Invoice;
import org.mustangproject.ZUGFeRD.ZUGFeRD2PullProvider;

import dorvilin.InvoiceBuilder;

/**
 * Beispiel: liest eine Master-Data-Datei (.properties), erstellt daraus die Rechnung und gibt das
 * XML nach ZUGFeRD aus.
 */
public class InvoiceExample {

    /**
     * @param args Pfad der Properties-Datei mit den Master Data
     * @throws Exception Datei konnte nicht gelesen oder Rechnung nicht erstellt werden
     */
    public static void main(String[] args) throws Exception {
        Properties masterData = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)) {
            masterData.load(reader);
        }
        Invoice invoice = InvoiceBuilder.createInvoice(masterData);
        ZUGFeRD2PullProvider provider = new ZUGFeRD2PullProvider();
        provider.generateXML(invoice);
        System.out.println(new String(provider.getXML(), StandardCharsets.UTF_8));
    }
}
