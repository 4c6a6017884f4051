package dorvilin;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.mustangproject.Allowance;
import org.mustangproject.BankDetails;
import org.mustangproject.Charge;
import org.mustangproject.Contact;
import org.mustangproject.FileAttachment;
import org.mustangproject.Invoice;
import org.mustangproject.Item;
import org.mustangproject.LegalOrganisation;
import org.mustangproject.Product;
import org.mustangproject.SchemedID;
import org.mustangproject.TradeParty;
import org.mustangproject.ZUGFeRD.IZUGFeRDPaymentTerms;

/**
 * Hilfsklasse um aus einer Map, mit den Parametern nach ZUGFeRD, ein Rechnungsobjekt nach Mustang zu erstellen.
 */
public abstract class InvoiceBuilder {

    /**
     * Used for items without a tax rate, and for all charges and document-level allowances.
     */
    private static final double DEFAULT_VAT_PERCENT = 19d;

    /**
     * Erstellt eine Rechnung nach Mustang mit Verwendung eines Master Data Maps nach ZUGFeRD.
     *
     * @param masterDataMap Das Master Data Map aus dem das Rechnung-Objekt erstellt werden soll.
     * @return Das erstellte Rechnungsobjekt.
     */
    public static Invoice createInvoice(Map masterDataMap) {
        // Boolean.parseBoolean is true only for "true" in any case. A missing flag or any other
        // text means false.
        boolean smallBusiness = Boolean.parseBoolean((String) masterDataMap.get("InvoiceKleinunternehmer"));
        boolean reverseCharge = Boolean.parseBoolean((String) masterDataMap.get("InvoiceReverseCharge"));
        boolean correction = Boolean.parseBoolean((String) masterDataMap.get("InvoiceCorrection"));
        String taxNote = (String) masterDataMap.get("InvoiceTaxNote");

        Invoice result = new Invoice();
        applyInvoiceHeader(result, masterDataMap, reverseCharge, correction, taxNote);
        applySenderParty(result, masterDataMap, smallBusiness, taxNote);
        applyRecipientParty(result, masterDataMap);
        addItems(result, masterDataMap, smallBusiness, reverseCharge, taxNote);
        addCharges(result, masterDataMap);
        applyDocumentDiscount(result, masterDataMap);
        applyPrepaidAmount(result, masterDataMap);
        embedAttachments(result, masterDataMap);
        return result;
    }

    /**
     * Erstellt den Header der Rechnung und setzt die entsprechenden Kopfdaten im Rechnungsobjekt.
     *
     * @param invoice       Das Rechnungsobjekt, in welches die Kopfdaten geschrieben werden sollen.
     * @param masterDataMap Das Master Data Map aus dem das Rechnung-Objekt erstellt werden soll.
     * @param reverseCharge Angabe ob ein Reverse Charge verwendet wird.
     * @param correction    Angabe, ob es sich um eine Rechnungskorrektur handelt.
     * @param taxNote       Steuerhinweis
     */
    static void applyInvoiceHeader(Invoice invoice, Map masterDataMap, boolean reverseCharge, boolean correction, String taxNote) {
        invoice.setNumber((String) masterDataMap.get("InvoiceNumber"));
        invoice.setIssueDate(parseDate(masterDataMap, "InvoiceDate"));
        // A non-blank second delivery date turns the delivery date into a period from
        // InvoiceDeliveryDate to InvoiceDeliveryDate2. Either way InvoiceDeliveryDate must hold a
        // valid ISO date, or parseDate throws.
        if(!ValueParser.isBlank((String) masterDataMap.get("InvoiceDeliveryDate2")))
            invoice.setDetailedDeliveryPeriod(parseDate(masterDataMap, "InvoiceDeliveryDate"), parseDate(masterDataMap, "InvoiceDeliveryDate2"));
        else
            invoice.setDeliveryDate(parseDate(masterDataMap, "InvoiceDeliveryDate"));

        // Payment terms take precedence: InvoiceDueDate is only used when no indexed payment term
        // was found.
        List paymentTerms = parsePaymentTerms(masterDataMap);
        if (!paymentTerms.isEmpty()) {
            invoice.setExtendedPaymentTerms((IZUGFeRDPaymentTerms[]) paymentTerms.toArray(new PaymentTerm[0]));
        } else if (!ValueParser.isBlank((String) masterDataMap.get("InvoiceDueDate"))) {
            invoice.setDueDate(parseDate(masterDataMap, "InvoiceDueDate"));
        }

        // The tax note goes into the header only for reverse charge. For small businesses it is
        // written to the sender description and the item exemption reasons instead.
        if (reverseCharge && !ValueParser.isBlank(taxNote)) {
            invoice.addTaxNote(taxNote);
        }

        // A correction needs both the original number and a valid original date. A missing
        // OriginalInvoiceDate makes parseDate throw.
        if (correction) {
            String origInvoiceNumber = (String) masterDataMap.get("OriginalInvoiceNumber");
            Date origInvoiceDate = parseDate(masterDataMap, "OriginalInvoiceDate");
            invoice.setCorrection(origInvoiceNumber);
            invoice.setInvoiceReferencedIssueDate(origInvoiceDate);
        }
    }

    /**
     * Parst die Zahlungsbedingungen einer Rechung aus dem Map.
     *
     * @param masterDataMap Das Master Data Map aus dem das Rechnung-Objekt erstellt werden soll.
     * @return Liste mit Zahlungsbedingungen
     */
    static List parsePaymentTerms (Map masterDataMap) {
        List result = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            String descKey = "InvoicePaymentTerms" + i + ".Description";
            String dueDateKey = "InvoicePaymentTerms" + i + ".DueDate";
            String discountKey = "InvoicePaymentTerms" + i + ".DiscountPercent";

            // Indices 0 to 9 are scanned independently, so gaps are allowed. A term needs both a
            // description and a due date. If the discount key is present, its value must parse,
            // even when it is empty.
            if (masterDataMap.containsKey(descKey) && masterDataMap.containsKey(dueDateKey)) {
                Discount discount = null;
                if(masterDataMap.containsKey(discountKey)) {
                    double discountPercent = parseNumber(masterDataMap, discountKey);
                    discount = new Discount(BigDecimal.valueOf(discountPercent));
                }
                String description = (String)masterDataMap.get(descKey);
                Date dueDate = parseDate(masterDataMap, dueDateKey);
                result.add(new PaymentTerm(description, dueDate, discount));
            }
        }
        return result;
    }

    /**
     * Erstellt den Absender der Rechnung im Invoice-Object auf basis des MasterData-Map.
     *
     * @param invoice          Das Rechnungsobjekt, in welches die Kopfdaten geschrieben werden sollen.
     * @param masterDataMap    Das Master Data Map aus dem das Rechnung-Objekt erstellt werden soll.
     * @param smallBusiness    Kleinunternehmen
     * @param taxNote          Steuerhinweis
     */
    static void applySenderParty(Invoice invoice, Map masterDataMap, boolean smallBusiness, String taxNote) {
        TradeParty senderParty = new TradeParty();
        senderParty.setName( (String) masterDataMap.get("SenderName"));
        String businessName = (String) masterDataMap.get("SenderBusinessName");
        if(!ValueParser.isBlank(businessName)) {
            senderParty.setLegalOrganisation(new LegalOrganisation((SchemedID) null, businessName));
        }
        senderParty.setStreet( (String) masterDataMap.get("SenderStreet"));
        senderParty.setAdditionalAddress((String) masterDataMap.get("SenderStreet2"));
        senderParty.setAdditionalAddressExtension((String) masterDataMap.get("SenderAdditional"));
        senderParty.setZIP( (String) masterDataMap.get("SenderZip"));
        senderParty.setLocation((String) masterDataMap.get("SenderLocation"));
        senderParty.setCountry(toCountryCode((String) masterDataMap.get("SenderCountry")));

        String senderVatOrTaxId = (String) masterDataMap.get("SenderVatId");
        // A value that does not match the VAT-ID pattern, including null, is added as a tax ID
        // instead.
        if(isVatId(senderVatOrTaxId))
            senderParty.addVATID(senderVatOrTaxId);
        else
            senderParty.addTaxID(senderVatOrTaxId);

        if(smallBusiness)
            senderParty.setDescription(taxNote);
        String senderIBAN = (String) masterDataMap.get("SenderIBAN");
        String senderBIC = (String) masterDataMap.get("SenderBIC");

        // Bank details are only added when an IBAN is given. The BIC is optional and the account
        // holder is the sender name.
        if(!ValueParser.isBlank(senderIBAN)) {
            BankDetails bankDetails = new BankDetails();
            bankDetails.setIBAN(senderIBAN);
            if (!ValueParser.isBlank(senderBIC))
                bankDetails.setBIC(senderBIC);
            bankDetails.setAccountName((String) masterDataMap.get("SenderName"));
            senderParty.addBankDetails(bankDetails);
        }

        String contactName = (String) masterDataMap.get("SenderContactName");
        String contactPhone = (String) masterDataMap.get("SenderContactPhone");
        String contactMail = (String) masterDataMap.get("SenderContactEmail");
        // A contact is created as soon as any one of name, phone or email is non-blank. The email
        // is additionally registered as an electronic address with scheme "EM".
        if( !(ValueParser.isBlank(contactName) &&  ValueParser.isBlank(contactPhone) &&  ValueParser.isBlank(contactMail))) {
            senderParty.setContact(new Contact(contactName, contactPhone, contactMail));
        }
        if(!ValueParser.isBlank(contactMail))
            senderParty.addUriUniversalCommunicationID(new SchemedID("EM", contactMail));

        senderParty.setID((String) masterDataMap.get("SenderId"));

        invoice.setSender(senderParty);
    }

    /**
     * Erstellt den Empfänger der Rechnung im Invoice-Object auf basis des MasterData-Map.
     *
     * @param invoice          Das Rechnungsobjekt, in welches die Kopfdaten geschrieben werden sollen.
     * @param masterDataMap    Das Master Data Map aus dem das Rechnung-Objekt erstellt werden soll.
     */
    static void applyRecipientParty(Invoice invoice, Map masterDataMap) {
        TradeParty recipientParty = new TradeParty();
        recipientParty.setName( (String) masterDataMap.get("RecipientName"));
        String businessName = (String) masterDataMap.get("RecipientBusinessName");
        if(!ValueParser.isBlank(businessName)) {
            recipientParty.setLegalOrganisation(new LegalOrganisation((SchemedID) null, businessName));
        }
        recipientParty.setStreet( (String) masterDataMap.get("RecipientStreet"));
        recipientParty.setAdditionalAddress((String) masterDataMap.get("RecipientStreet2"));
        recipientParty.setAdditionalAddressExtension((String) masterDataMap.get("RecipientAdditional"));

        recipientParty.setZIP( (String) masterDataMap.get("RecipientZip"));
        recipientParty.setLocation((String) masterDataMap.get("RecipientLocation"));
        recipientParty.setCountry(toCountryCode((String) masterDataMap.get("RecipientCountry")));
        String recipientVatOrTaxId = (String) masterDataMap.get("RecipientVatId");
        if (isVatId(recipientVatOrTaxId))
            recipientParty.addVATID(recipientVatOrTaxId);
        else
            recipientParty.addTaxID(recipientVatOrTaxId);

        recipientParty.setID((String) masterDataMap.get("RecipientId"));

        String contactMail = (String) masterDataMap.get("RecipientContactEmail");
        if(!ValueParser.isBlank(contactMail))   {
            recipientParty.setContact(new Contact(null, null, contactMail ));
            recipientParty.addUriUniversalCommunicationID(new SchemedID("EM", contactMail));

        }
        invoice.setRecipient(recipientParty);

        invoice.setReferenceNumber((String) masterDataMap.get("RecipientLeitwegId"));
        // The delivery address copies only ZIP, location and country from the recipient. Street
        // and additional address lines are not carried over.
        TradeParty shipTo = new TradeParty();
        shipTo.setZIP( recipientParty.getZIP());
        shipTo.setLocation(recipientParty.getLocation());
        shipTo.setCountry(recipientParty.getCountry());

        invoice.setDeliveryAddress(shipTo);
    }

    /**
     * Rechnungspositionen werden anhand des Map-Objektes erstellt und in das Invoice-Objekt geschrieben.
     *
     * @param invoice          Das Rechnungsobjekt, in welches die Kopfdaten geschrieben werden sollen.
     * @param masterDataMap    Das Master Data Map aus dem das Rechnung-Objekt erstellt werden soll.
     * @param smallBusiness    Kleinunternehmen
     * @param reverseCharge    Reverse Charge
     * @param taxNote          Steuerhinweis
     */
    static void addItems(Invoice invoice, Map masterDataMap, boolean smallBusiness, boolean reverseCharge, String taxNote) {
        for (int i = 0; i < 100; i++) {
            String itemNameKey = "ItemName" + i;
            String itemDescriptionKey = "ItemDescription" + i;
            String quantityKey = "ItemQuantity" + i;
            String unitKey = "ItemUnit" + i;
            String basePriceKey = "ItemBasePrice" + i;
            String discountKey = "ItemDiscount" + i;
            String discountReasonKey = "ItemDiscountReason" + i;
            String taxRateKey = "ItemTaxRate" + i;

            // Indices 0 to 99 are scanned independently. An item needs name, unit and base price,
            // and quantity defaults to 1 when its key is missing.
            if (masterDataMap.containsKey(itemNameKey) && masterDataMap.containsKey(unitKey) && masterDataMap.containsKey(basePriceKey)){
                String itemName = (String) masterDataMap.get(itemNameKey);
                String itemDescription = (String) masterDataMap.get(itemDescriptionKey);
                // Only the code in parentheses is used as the unit, e.g. "Stück (H87)" gives
                // "H87". Without one, the unit code is empty.
                String unitCode = extractUnitCode((String)masterDataMap.get(unitKey));
                double basePrice = parseNumber(masterDataMap, basePriceKey);
                // Unlike the payment-term discount, an empty item discount value is treated as
                // absent rather than as a parse error.
                Double discount = parseOptionalNumber(masterDataMap, discountKey);
                String discountReason = (String) masterDataMap.get(discountReasonKey);
                double itemTaxRate = DEFAULT_VAT_PERCENT;
                if (!ValueParser.isBlank((String) masterDataMap.get(taxRateKey))) {
                    // A blank or missing rate falls back to DEFAULT_VAT_PERCENT, so a rate of 0
                    // must be given explicitly as "0".
                    itemTaxRate = parseNumber(masterDataMap, taxRateKey) * 100; //Umrechnung von 0.19 auf 19%
                }

                Product product = new Product(itemName, itemDescription, unitCode, BigDecimal.valueOf(itemTaxRate));
                if(reverseCharge) {
                    product.setReverseCharge();
                    product.setTaxExemptionReason("Reverse charge");
                }
                // Runs after the reverse-charge block, so when both flags are set the
                // small-business settings win: VAT 0, category "E", and the tax note replaces
                // "Reverse charge" as the exemption reason.
                if(smallBusiness)   {
                    product.setVATPercent(BigDecimal.ZERO);
                    product.setTaxCategoryCode("E");
                    product.setTaxExemptionReason(taxNote);
                }

                double quantity = 1;
                if(masterDataMap.containsKey(quantityKey))
                    quantity = parseNumber(masterDataMap, quantityKey);

                Item position = new Item(product, BigDecimal.valueOf(basePrice), BigDecimal.valueOf(quantity));

                if (discount != null) {
                    Allowance posDiscount = new Allowance();
                    double discountPercent = discount * 100.0; //convert 0.1 (10%) => 10
                    posDiscount.setPercent(BigDecimal.valueOf(discountPercent));
                    posDiscount.setReason(discountReason);
                    position.addAllowance(posDiscount);
                }
                invoice.addItem(position);
            }
        }
    }

    /**
     * Verwendet die Charges aus dem MasterData-Map und schreibt diese in das {@link Invoice}-Objekt.
     *
     * @param invoice       Das Rechnungsobjekt, in welches die Kopfdaten geschrieben werden sollen.
     * @param masterDataMap Das Master Data Map aus dem das Rechnung-Objekt erstellt werden soll.
     */
    static void addCharges(Invoice invoice, Map masterDataMap) {
        for (int i = 0; i < 100; i++) {
            String reasonKey = "ChargeReason" + i;
            String percentKey = "ChargePercent" + i;

            if (masterDataMap.containsKey(reasonKey) && masterDataMap.containsKey(percentKey)) {
                String reason = (String)masterDataMap.get(reasonKey);
                double chargePercent = parseNumber(masterDataMap, percentKey) * 100; //Umrechnung von 0.07 auf 7%

                Charge charge = new Charge();
                charge.setPercent(BigDecimal.valueOf(chargePercent));
                // Charges always use the default VAT rate, whatever rates the items carry.
                charge.setTaxPercent(new BigDecimal(DEFAULT_VAT_PERCENT));
                charge.setReason(reason);

                invoice.addCharge(charge);
            }
        }
    }

    /**
     * Wendet rabatte von gesamten Dokumenten an.
     *
     * @param invoice          Das Rechnungsobjekt, in welches die Kopfdaten geschrieben werden sollen.
     * @param masterDataMap    Das Master Data Map aus dem das Rechnung-Objekt erstellt werden soll.
     */
    static void applyDocumentDiscount(Invoice invoice, Map masterDataMap) {
        String discountKey = "DiscountPercent";
        String reasonKey = "DiscountReason";
        if(!masterDataMap.containsKey(discountKey))
            return;

        double discountPercent = parseNumber(masterDataMap, discountKey) * 100; //0.1 = 10%
        String reason = (String)masterDataMap.get(reasonKey);

        Allowance discount = new Allowance();
        discount.setPercent(BigDecimal.valueOf(discountPercent));
        discount.setReason(reason);
        // The document-level allowance is always booked at the default VAT rate.
        discount.setTaxPercent(new BigDecimal(DEFAULT_VAT_PERCENT));
        invoice.addAllowance(discount);
    }

    /**
     * Übernimmt den bereits gezahlten Betrag aus dem MasterData-Map in das Rechnungsobjekt.
     *
     * @param invoice       Das Rechnungsobjekt, in welches die Kopfdaten geschrieben werden sollen.
     * @param masterDataMap Das Master Data Map aus dem das Rechnung-Objekt erstellt werden soll.
     */
    static void applyPrepaidAmount(Invoice invoice, Map masterDataMap) {
        String amountKey = "PrepaidAmount";

        if(masterDataMap.containsKey(amountKey)){
            // Taken as an absolute amount, not scaled like the percent fields. "150,50" becomes
            // 150.5.
            double amount = parseNumber(masterDataMap, amountKey);
            invoice.setTotalPrepaidAmount(BigDecimal.valueOf(amount));
        }
    }

    /**
     * Takes attachments from the MasterData-Map
     *
     * @param invoice       invoice
     * @param masterDataMap Map with invoice data
     */
    private static void embedAttachments(Invoice invoice, Map masterDataMap) {
        for (int i = 0; i < 100; i++) {
            String fileKey = "ReferencedDocument" + i + ".File";
            String filePath = (String)masterDataMap.get(fileKey);
            // Missing or blank paths are skipped. Indices 0 to 99 are checked independently, so
            // gaps are allowed.
            if(ValueParser.isBlank(filePath))
                // no attachment at this index
                continue;

            Path fullFilePath = Path.of(filePath);
            String filename = (String)masterDataMap.get("ReferencedDocument" + i + ".Filename");
            // Without an explicit filename, the last path component is used, e.g.
            // "/tmp/a/report.pdf" gives "report.pdf".
            if(ValueParser.isBlank(filename))
                filename = fullFilePath.getFileName().toString();
            String description = (String)masterDataMap.get("ReferencedDocument" + i + ".Description");

            try {
                // probeContentType may return null when the type cannot be determined, and that
                // null is passed on as the MIME type.
                String mimeType = Files.probeContentType(fullFilePath);
                byte[] bytes;
                try (InputStream in = Files.newInputStream(fullFilePath)) {
                    bytes = IOUtils.toByteArray(in);
                }
                FileAttachment attachment = new FileAttachment(filename, mimeType, bytes);
                if(!ValueParser.isBlank(description))
                    attachment.setDescription(description);
                invoice.embedFileInXML(attachment);
                System.out.println("Embedding file " + filePath);
            } catch (IOException e) {
                System.out.println("Error reading file: " + filePath);
                e.printStackTrace();
            }
        }
    }

    /**
     * Parst das Datum aus dem Map-Object.
     *
     * @param masterDataMap Das Map anhand dem das Objekt gefüllt werden soll.
     * @param dateKey       Das Feld im Map.
     * @return Date-Objekt anhand des Datums aus dem DataMaps
     * @throws RuntimeException Datum konnte nicht aus String extrahiert werden
     */
    static Date parseDate(Map masterDataMap, String dateKey) {
        String dateStr = (String) masterDataMap.get(dateKey);
        try {
            return ValueParser.parseDate(dateStr);
        } catch (Throwable t) {
            throw new RuntimeException("Error parsing date " + dateStr + " in field " + dateKey, t);
        }
    }

    /**
     * Ermittelt den ISO-Ländercode anhand eines Codes oder des deutschen bzw. englischen Ländernamens aus {@link java.util.Locale}.
     *
     * @param country Länderkennzahl im ISO-Format, z.b. "DE", oder Ländername
     * @return den ISO-Ländercode oder null, wenn kein konvertieren möglich war
     */
    static String toCountryCode(String country) {
        if (country == null)
            return null;
        country = country.trim();
        // Any two-character input is accepted as a code and only upper-cased. It is not checked
        // against the ISO list.
        if (country.length() == 2)
            return country.toUpperCase();
        // Matches German or English display names, ignoring case, e.g. "Deutschland" or "Germany"
        // gives "DE". Unknown names yield null.
        for (String cc : Locale.getISOCountries()) {
            Locale locale = new Locale.Builder().setRegion(cc).build();
            String nameDe = locale.getDisplayCountry(Locale.GERMAN);
            String nameEn = locale.getDisplayCountry(Locale.ENGLISH);
            if (country.equalsIgnoreCase(nameDe) || country.equalsIgnoreCase(nameEn))
                return cc;

        }
        return null;
    }

    /**
     * Feststellen, ob eine VatId-String ist oder nicht. Untersucht wird, ob im String die ersten beiden Buchstaben Großgeschrieben werden
     * und danach 2 bis 12 alphanumerische Zeichen folgen.
     *
     * @param str Der String anhand dessen entschieden werden soll, ob es sich um eine valide VAT-ID Nummer handelt.
     * @return true - handelt sich um eine Vat-ID, ansonsten false
     */
    static boolean isVatId(String str) {
        if(str == null)
            return false;
        // The whole string must match: two uppercase letters followed by 2 to 12 letters or
        // digits. "DE123456789" matches, but "de123456789" and "DE 123456789" do not.
        final String pattern = "\\p{Upper}\\p{Upper}\\p{Alnum}{2,12}";
        return str.matches(pattern);
    }

    /**
     * Parst den Betrag aus dem Map-Objekt. Komma wird korrekt geparst.
     *
     * @param masterDataMap Das Map anhand dem das Objekt gefüllt werden soll.
     * @param amountKey     Das Feld des Betrags
     * @return den Betrag aus dem Map extrahiert
     * @throws RuntimeException Betrag konnte nicht aus String extrahiert werden
     */
    static double parseNumber(Map masterDataMap, String amountKey) {
        String amountStr = (String) masterDataMap.get(amountKey);
        try {
            return ValueParser.parseDecimal(amountStr);
        } catch (Throwable t) {
            throw new RuntimeException("Error parsing number " + amountStr + " in field " + amountKey, t);
        }
    }

    /**
     * Returns null for a missing or empty value instead of throwing. Any other value must parse.
     */
    static Double parseOptionalNumber(Map masterDataMap, String key) {
        String valueStr = (String) masterDataMap.get(key);
        if (ValueParser.isBlank(valueStr))
            return null;
        return parseNumber(masterDataMap, key);
    }

    /**
     * Extrahiert den in Klammern angegebenen Code aus einem String, z.B. "Liter (LTR)" ergibt "LTR".
     *
     * @param string String, aus dem der Code in Klammern extrahiert wird
     * @return den Code, wenn er 2 bis 3 Zeichen lang ist, ansonsten leerer String.
     */
    static String extractUnitCode(String string) {
        if(string == null)
            return "";
        final char leftBraceChar = '(', rightBraceChar = ')';
        int startIndex = string.indexOf(leftBraceChar);
        // Only the first parenthesised part is considered. Without '(' the result is empty even if
        // ')' exists, and codes of 1 or 4+ characters also give "".
        int endIndex = string.indexOf(rightBraceChar, startIndex + 1);
        if (startIndex >= 0 && endIndex >= 0) {
            String code = string.substring(startIndex + 1, endIndex);
            //Abbruch wenn extrahierte String laenge nicht valid ist
            if (code.length() <  2 || code.length() > 3)
                return "";
            else
                return code;
        }
        return "";
    }
}
