/*
 * Checks how InvoiceBuilder.createInvoice turns a flat key-value map into a Mustang Invoice. Each
 * test starts from a minimal map and overrides or adds keys. It then reads the result either
 * through the Invoice and its parties, items and products, or as ZUGFeRD XML produced by the pull
 * provider. Several tests use indexed keys with gaps, such as items 0 and 5, to show that indices
 * are not required to be consecutive. A few tests call the static helpers isVatId, toCountryCode
 * and extractUnitCode directly. The tests share no state; each builds its own map.
 */
package dorvilin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mustangproject.BankDetails;
import org.mustangproject.FileAttachment;
import org.mustangproject.Invoice;
import org.mustangproject.Item;
import org.mustangproject.Product;
import org.mustangproject.TradeParty;
import org.mustangproject.ZUGFeRD.IZUGFeRDAllowanceCharge;
import org.mustangproject.ZUGFeRD.LineCalculator;
import org.mustangproject.ZUGFeRD.ZUGFeRD2PullProvider;

/**
 * Tests der Aufgaben von {@link InvoiceBuilder#createInvoice(Map)} und der Regeln, auf denen sie beruhen.
 */
class InvoiceBuilderTest {

    /** Kleinste Master Data, aus denen eine Rechnung entsteht, ergänzt um die übergebenen Schlüssel und Werte. */
    private static Map<String, String> masterData(String... keysAndValues) {
        // A fresh HashMap per call, so a test can remove or replace keys without affecting other
        // tests.
        Map<String, String> map = new HashMap<>();
        map.put("InvoiceNumber", "RE-1");
        map.put("InvoiceDate", "2026-12-01");
        map.put("InvoiceDeliveryDate", "2026-11-15");
        map.put("SenderName", "Verkäufer GmbH");
        map.put("RecipientName", "Käufer AG");
        map.put("ItemName0", "Beratung");
        map.put("ItemUnit0", "Stunde (HUR)");
        map.put("ItemBasePrice0", "100");
        // Arguments are read as key, value pairs, and a later put replaces the default, so
        // "ItemBasePrice0", "80,50" overrides the base price of 100. An odd number of arguments
        // fails on keysAndValues[i + 1].
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static String xml(Invoice invoice) {
        ZUGFeRD2PullProvider provider = new ZUGFeRD2PullProvider();
        provider.generateXML(invoice);
        return new String(provider.getXML(), StandardCharsets.UTF_8);
    }

    private static Date date(String iso) {
        // Expected dates use ValueParser's own conversion, which ValueParserTest pins to the start
        // of that day in the system time zone, so the comparisons do not depend on the zone the
        // tests run in.
        return ValueParser.parseDate(iso);
    }

    private static Product product(Invoice invoice, int index) {
        // getZFItems is cast to the concrete Item to reach its Product; the cast assumes the
        // builder produces Item instances.
        return ((Item) invoice.getZFItems()[index]).getProduct();
    }

    @Test
    void headerWithDeliveryDateOrPeriod() {
        Invoice invoice = InvoiceBuilder.createInvoice(masterData());
        assertEquals("RE-1", invoice.getNumber());
        assertEquals(date("2026-12-01"), invoice.getIssueDate());
        assertEquals(date("2026-11-15"), invoice.getDeliveryDate());

        // A second delivery date turns the single delivery date into a detailed period running
        // from InvoiceDeliveryDate to InvoiceDeliveryDate2.
        Invoice period = InvoiceBuilder.createInvoice(masterData("InvoiceDeliveryDate", "2026-11-01", "InvoiceDeliveryDate2", "2026-11-30"));
        assertEquals(date("2026-11-01"), period.getDetailedDeliveryPeriodFrom());
        assertEquals(date("2026-11-30"), period.getDetailedDeliveryPeriodTo());
    }

    @Test
    void paymentTermsWithGapAndDiscount() {
        String xml = xml(InvoiceBuilder.createInvoice(masterData(
                "InvoicePaymentTerms0.Description", "2 % Skonto", "InvoicePaymentTerms0.DueDate", "2026-12-11",
                "InvoicePaymentTerms0.DiscountPercent", "2",
                "InvoicePaymentTerms2.Description", "Netto", "InvoicePaymentTerms2.DueDate", "2026-12-31")));
        // Splitting on the opening tag gives the text before the first term plus one piece per
        // term. Three pieces therefore mean exactly two terms: index 0 and index 2, with the gap
        // at index 1 skipped.
        String[] terms = xml.split("<ram:SpecifiedTradePaymentTerms>");
        assertEquals(3, terms.length);
        assertTrue(terms[1].contains("<ram:Description>2 % Skonto</ram:Description>"));
        assertTrue(terms[1].contains("20261211"));
        // The discount percent "2" is expected to appear in the XML as 2.0.
        assertTrue(terms[1].contains("<ram:CalculationPercent>2.0</ram:CalculationPercent>"));
        assertTrue(terms[2].contains("20261231"));
        // The second term has no DiscountPercent, so no discount element may appear inside its
        // piece.
        assertFalse(terms[2].contains("ApplicableTradePaymentDiscountTerms"));

        Invoice dueDateOnly = InvoiceBuilder.createInvoice(masterData("InvoiceDueDate", "2026-12-20"));
        assertEquals(date("2026-12-20"), dueDateOnly.getDueDate());
        String[] dueDateTerms = xml(dueDateOnly).split("<ram:SpecifiedTradePaymentTerms>");
        // Without any InvoicePaymentTerms keys, InvoiceDueDate alone still yields one
        // payment-terms element, which carries that date.
        assertEquals(2, dueDateTerms.length);
        assertTrue(dueDateTerms[1].contains("20261220"));
    }

    @Test
    void correctionRefersToOriginalInvoice() {
        Invoice invoice = InvoiceBuilder.createInvoice(masterData("InvoiceCorrection", "true",
                "OriginalInvoiceNumber", "RE-0", "OriginalInvoiceDate", "2026-10-01"));
        assertEquals("384", invoice.getDocumentCode());
        assertEquals("RE-0", invoice.getInvoiceReferencedDocumentID());
        assertEquals(date("2026-10-01"), invoice.getInvoiceReferencedIssueDate());
    }

    @Test
    void reverseChargeAndSmallBusiness() {
        Invoice reverse = InvoiceBuilder.createInvoice(masterData("InvoiceReverseCharge", "true", "InvoiceTaxNote", "Steuerschuldnerschaft des Leistungsempfängers"));
        // With reverse charge, the tax note becomes the first note with a subject code, and the
        // product carries the fixed exemption reason "Reverse charge".
        assertEquals("Steuerschuldnerschaft des Leistungsempfängers", reverse.getNotesWithSubjectCode().get(0).getContent());
        assertTrue(product(reverse, 0).isReverseCharge());
        assertEquals("Reverse charge", product(reverse, 0).getTaxExemptionReason());

        // "TRUE" in upper case must also switch the flag on.
        Invoice small = InvoiceBuilder.createInvoice(masterData("InvoiceKleinunternehmer", "TRUE", "InvoiceTaxNote", "§ 19 UStG"));
        // For a small business the tax note goes into the seller's description instead, so the
        // notes list stays null.
        assertEquals("§ 19 UStG", small.getSender().getDescription());
        assertNull(small.getNotesWithSubjectCode());
        // signum is used so that a zero rate of any scale, such as 0 or 0.00, passes.
        assertEquals(0, product(small, 0).getVATPercent().signum());
        assertEquals("E", product(small, 0).getTaxCategoryCode());
        assertEquals("§ 19 UStG", product(small, 0).getTaxExemptionReason());
    }

    @Test
    void sellerParty() {
        TradeParty sender = InvoiceBuilder.createInvoice(masterData("SenderBusinessName", "Verkäufer", "SenderStreet", "Hauptstraße 1",
                "SenderStreet2", "Hinterhaus", "SenderAdditional", "3. OG", "SenderZip", "10115", "SenderLocation", "Berlin",
                "SenderCountry", "Deutschland", "SenderVatId", "DE123456789", "SenderIBAN", "DE02120300000000202051",
                "SenderBIC", "BYLADEM1001", "SenderContactName", "Anna", "SenderContactEmail", "a@example.org", "SenderId", "K-7")).getSender();
        // The party name comes from SenderName, while SenderBusinessName becomes only the trading
        // name of the legal organisation.
        assertEquals("Verkäufer GmbH", sender.getName());
        assertEquals("Verkäufer", sender.getLegalOrganisation().getTradingBusinessName());
        assertEquals("Hauptstraße 1", sender.getStreet());
        assertEquals("Hinterhaus", sender.getAdditionalAddress());
        assertEquals("3. OG", sender.getAdditionalAddressExtension());
        assertEquals("10115", sender.getZIP());
        assertEquals("Berlin", sender.getLocation());
        // The country name "Deutschland" must arrive as the two-letter code DE.
        assertEquals("DE", sender.getCountry());
        assertEquals("DE123456789", sender.getVATID());
        assertEquals("K-7", sender.getID());
        BankDetails bank = sender.getBankDetails().get(0);
        assertEquals("DE02120300000000202051", bank.getIBAN());
        assertEquals("BYLADEM1001", bank.getBIC());
        // The bank account name is taken from the seller's name, since the map has no separate key
        // for it.
        assertEquals("Verkäufer GmbH", bank.getAccountName());
        assertEquals("Anna", sender.getContact().getName());
        assertEquals("a@example.org", sender.getContact().getEMail());
        // The contact e-mail is also reused as the seller's electronic address, with scheme EM.
        assertEquals("a@example.org", sender.getUriUniversalCommunicationID());
        assertEquals("EM", sender.getUriUniversalCommunicationIDScheme());
    }

    @Test
    void buyerPartyWithLeitwegIdAndDeliveryAddress() {
        Invoice invoice = InvoiceBuilder.createInvoice(masterData("RecipientStreet", "Ring 2", "RecipientZip", "80331",
                "RecipientLocation", "München", "RecipientCountry", "Austria", "RecipientVatId", "ATU12345678",
                "RecipientContactEmail", "k@example.org", "RecipientLeitwegId", "991-12345-67"));
        TradeParty recipient = invoice.getRecipient();
        assertEquals("Käufer AG", recipient.getName());
        assertEquals("AT", recipient.getCountry());
        assertEquals("ATU12345678", recipient.getVATID());
        assertEquals("k@example.org", recipient.getContact().getEMail());
        // The recipient's Leitweg ID is expected as the invoice's reference number, not as a party
        // field.
        assertEquals("991-12345-67", invoice.getReferenceNumber());
        // The delivery address repeats the recipient's ZIP, location and country, but its street
        // is expected to stay null even though RecipientStreet is set.
        TradeParty shipTo = invoice.getDeliveryAddress();
        assertEquals("80331", shipTo.getZIP());
        assertEquals("München", shipTo.getLocation());
        assertEquals("AT", shipTo.getCountry());
        assertNull(shipTo.getStreet());
    }

    @Test
    void lineItems() {
        // Decimal commas ("2,5", "80,50") and fractions for rates are both used here: 0.07 becomes
        // a 7 percent VAT rate and 0.1 becomes a 10 percent allowance.
        Invoice invoice = InvoiceBuilder.createInvoice(masterData("ItemDescription0", "Vor Ort", "ItemQuantity0", "2,5",
                "ItemBasePrice0", "80,50", "ItemTaxRate0", "0.07", "ItemDiscount0", "0.1", "ItemDiscountReason0", "Rahmenvertrag",
                "ItemName5", "Buch", "ItemUnit5", "Stück (H87)", "ItemBasePrice5", "20"));
        // Items 0 and 5 are both picked up despite the gap, giving two items.
        assertEquals(2, invoice.getZFItems().length);
        Item item = (Item) invoice.getZFItems()[0];
        assertEquals("Beratung", item.getProduct().getName());
        assertEquals("Vor Ort", item.getProduct().getDescription());
        assertEquals("HUR", item.getProduct().getUnit());
        assertEquals(0, new BigDecimal("2.5").compareTo(item.getQuantity()));
        assertEquals(0, new BigDecimal("80.5").compareTo(item.getPrice()));
        assertEquals(7, item.getProduct().getVATPercent().intValue());
        IZUGFeRDAllowanceCharge discount = item.getItemAllowances()[0];
        assertEquals(10, discount.getPercent().intValue());
        assertEquals("Rahmenvertrag", discount.getReason());
        Item book = (Item) invoice.getZFItems()[1];
        assertEquals("H87", book.getProduct().getUnit());
        // Item 5 has no ItemQuantity, so its quantity defaults to 1.
        assertEquals(0, BigDecimal.ONE.compareTo(book.getQuantity()));
        Item cents = (Item) InvoiceBuilder.createInvoice(masterData("ItemBasePrice0", "1,15", "ItemQuantity0", "0,5")).getZFItems()[0];
        // 1.15 × 0.5 = 0.575, which is expected to come out of LineCalculator as 0.58, rounded to
        // two decimal places.
        assertEquals(0, new BigDecimal("0.58").compareTo(new LineCalculator(cents).getItemTotalNetAmount()));
    }

    @Test
    void chargesAndDocumentDiscountAt19Percent() {
        // Charges 0 and 3 both count despite the gap. ChargePercent 0,05 becomes 5 percent, and
        // DiscountPercent 0.1 becomes a 10 percent document allowance.
        Invoice invoice = InvoiceBuilder.createInvoice(masterData("ChargeReason0", "Versand", "ChargePercent0", "0,05",
                "ChargeReason3", "Verpackung", "ChargePercent3", "0.02", "DiscountPercent", "0.1", "DiscountReason", "Treue"));
        IZUGFeRDAllowanceCharge[] charges = invoice.getZFCharges();
        assertEquals(2, charges.length);
        assertEquals("Versand", charges[0].getReason());
        assertEquals(5, charges[0].getPercent().intValue());
        // No tax rate is given for charges or the document discount, yet both are expected at 19
        // percent.
        assertEquals(19, charges[1].getTaxPercent().intValue());
        IZUGFeRDAllowanceCharge discount = invoice.getZFAllowances()[0];
        assertEquals("Treue", discount.getReason());
        assertEquals(10, discount.getPercent().intValue());
        assertEquals(19, discount.getTaxPercent().intValue());
    }

    @Test
    void prepaidAmount() {
        Invoice invoice = InvoiceBuilder.createInvoice(masterData("PrepaidAmount", "150,50"));
        // compareTo ignores scale, so the parsed 150.50 equals 150.5.
        assertEquals(0, new BigDecimal("150.5").compareTo(invoice.getTotalPrepaidAmount()));
    }

    @Test
    void attachmentsEmbeddedAndMissingFileSkipped(@TempDir Path dir) throws Exception {
        Path report = Files.writeString(dir.resolve("report.txt"), "Bericht");
        Path list = Files.writeString(dir.resolve("liste.csv"), "a;b");
        Invoice invoice = InvoiceBuilder.createInvoice(masterData(
                "ReferencedDocument0.File", report.toString(), "ReferencedDocument0.Filename", "Bericht.txt",
                "ReferencedDocument0.Description", "Monatsbericht",
                "ReferencedDocument1.File", dir.resolve("fehlt.pdf").toString(),
                "ReferencedDocument4.File", list.toString()));
        FileAttachment[] attachments = invoice.getAdditionalReferencedDocuments();
        assertEquals(2, attachments.length);
        assertEquals("Bericht.txt", attachments[0].getFilename());
        assertEquals("Monatsbericht", attachments[0].getDescription());
        assertArrayEquals("Bericht".getBytes(StandardCharsets.UTF_8), attachments[0].getData());
        // Without a ReferencedDocument4.Filename key, the attachment takes the file's own name.
        assertEquals("liste.csv", attachments[1].getFilename());
    }

    @Test
    void unparsableValuesNameTheirField() {
        RuntimeException date = assertThrows(RuntimeException.class,
                () -> InvoiceBuilder.createInvoice(masterData("InvoiceDate", "01.12.2026")));
        // A date in dd.MM.yyyy form is rejected, and the exception message must name the offending
        // key.
        assertTrue(date.getMessage().contains("InvoiceDate"));
        RuntimeException number = assertThrows(RuntimeException.class,
                () -> InvoiceBuilder.createInvoice(masterData("ItemBasePrice0", "zehn")));
        assertTrue(number.getMessage().contains("ItemBasePrice0"));
        Map<String, String> noDeliveryDate = masterData();
        noDeliveryDate.remove("InvoiceDeliveryDate");
        // InvoiceDeliveryDate is required; a map without it must fail.
        assertThrows(RuntimeException.class, () -> InvoiceBuilder.createInvoice(noDeliveryDate));
    }

    @Test
    void vatIdOrTaxNumber() {
        // A value starting with an upper-case country prefix is taken as a VAT ID; the
        // slash-separated value goes to the tax number instead, and the other field stays null.
        Invoice invoice = InvoiceBuilder.createInvoice(masterData("SenderVatId", "DE123456789", "RecipientVatId", "12/345/67890"));
        assertEquals("DE123456789", invoice.getSender().getVATID());
        assertNull(invoice.getSender().getTaxID());
        assertEquals("12/345/67890", invoice.getRecipient().getTaxID());
        assertNull(invoice.getRecipient().getVATID());
        // A lower-case prefix is not accepted as a VAT ID.
        assertFalse(InvoiceBuilder.isVatId("de123456789"));
    }

    @Test
    void countryCodes() {
        // Input is trimmed and matched without regard to case, German and English names both map
        // to the code, and an unknown name yields null.
        assertEquals("FR", InvoiceBuilder.toCountryCode(" fr "));
        assertEquals("NL", InvoiceBuilder.toCountryCode("Niederlande"));
        assertEquals("NL", InvoiceBuilder.toCountryCode("netherlands"));
        assertNull(InvoiceBuilder.toCountryCode("Atlantis"));
    }

    @Test
    void unitCodes() {
        // The code must sit in parentheses. Without them, or with a four-letter code, the result
        // is an empty string, not null.
        assertEquals("LTR", InvoiceBuilder.extractUnitCode("Liter (LTR)"));
        assertEquals("", InvoiceBuilder.extractUnitCode("Liter"));
        assertEquals("", InvoiceBuilder.extractUnitCode("Paket (ABCD)"));
    }

    @Test
    void emptyDiscountFailsForPaymentTermButNotForItem() {
        // An empty DiscountPercent on a payment term is an error, while an empty ItemDiscount
        // simply leaves the item without allowances.
        assertThrows(RuntimeException.class, () -> InvoiceBuilder.createInvoice(masterData(
                "InvoicePaymentTerms0.Description", "Skonto", "InvoicePaymentTerms0.DueDate", "2026-12-11",
                "InvoicePaymentTerms0.DiscountPercent", "")));
        Invoice invoice = InvoiceBuilder.createInvoice(masterData("ItemDiscount0", ""));
        assertNull(((Item) invoice.getZFItems()[0]).getItemAllowances());
    }

    @Test
    void smallBusinessWinsOverReverseCharge() {
        // When both flags are set, the small-business exemption (category E with the tax note as
        // reason) takes precedence over reverse charge.
        Product product = product(InvoiceBuilder.createInvoice(masterData("InvoiceReverseCharge", "true",
                "InvoiceKleinunternehmer", "true", "InvoiceTaxNote", "§ 19 UStG")), 0);
        assertEquals("E", product.getTaxCategoryCode());
        assertEquals("§ 19 UStG", product.getTaxExemptionReason());
    }

    @Test
    void paymentTermsWinOverDueDate() {
        Invoice invoice = InvoiceBuilder.createInvoice(masterData("InvoiceDueDate", "2026-12-20",
                "InvoicePaymentTerms0.Description", "Netto", "InvoicePaymentTerms0.DueDate", "2026-12-31"));
        // As soon as any payment term is given, InvoiceDueDate is ignored: the invoice due date
        // stays null and only the explicit term is produced.
        assertNull(invoice.getDueDate());
        assertEquals(1, invoice.getExtendedPaymentTerms().length);
    }

    @Test
    void blankTaxRateGives19Percent() {
        // An empty tax rate falls back to 19 percent.
        Invoice invoice = InvoiceBuilder.createInvoice(masterData("ItemTaxRate0", ""));
        assertEquals(19, product(invoice, 0).getVATPercent().intValue());
    }
}
