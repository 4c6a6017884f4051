package dorvilin;

import java.util.Date;

import org.mustangproject.ZUGFeRD.IZUGFeRDPaymentDiscountTerms;
import org.mustangproject.ZUGFeRD.IZUGFeRDPaymentTerms;

/**
 * Zahlungsbedingung einer Rechnung mit Beschreibung, Fälligkeitsdatum und optionalem Skonto.
 */
public class PaymentTerm implements IZUGFeRDPaymentTerms {

    private final String description;
    private final Date dueDate;
    private final Discount discount;

    /**
     * Erstellt eine Zahlungsbedingung.
     *
     * @param description Beschreibung der Zahlungsbedingung
     * @param dueDate     Fälligkeitsdatum
     * @param discount    Skonto oder null, wenn keines gewährt wird
     */
    public PaymentTerm(String description, Date dueDate, Discount discount) {
        this.description = description;
        this.dueDate = dueDate;
        this.discount = discount;
    }

    /**
     * @return Beschreibung der Zahlungsbedingung
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * @return Fälligkeitsdatum
     */
    @Override
    public Date getDueDate() {
        return dueDate;
    }

    /**
     * @return Skonto oder null
     */
    @Override
    public IZUGFeRDPaymentDiscountTerms getDiscountTerms() {
        return discount;
    }
}
