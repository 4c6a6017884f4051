package dorvilin;

import java.math.BigDecimal;
import java.util.Date;

import org.mustangproject.ZUGFeRD.IZUGFeRDPaymentDiscountTerms;

/**
 * Skonto einer Zahlungsbedingung. Es gilt bis zum Fälligkeitsdatum der Zahlungsbedingung, daher ohne
 * eigenes Basisdatum und ohne eigene Frist.
 */
public class Discount implements IZUGFeRDPaymentDiscountTerms {

    private final BigDecimal percent;

    /**
     * Erstellt ein Skonto.
     *
     * @param percent Skonto in Prozent, so wie es angegeben wurde
     */
    public Discount(BigDecimal percent) {
        this.percent = percent;
    }

    /**
     * @return Skonto in Prozent
     */
    @Override
    public BigDecimal getCalculationPercentage() {
        return percent;
    }

    /**
     * @return immer null, da die Zahlungsbedingung ein Fälligkeitsdatum trägt
     */
    @Override
    public Date getBaseDate() {
        return null;
    }

    /**
     * @return immer 0, keine eigene Frist
     */
    @Override
    public int getBasePeriodMeasure() {
        return 0;
    }

    /**
     * @return immer null, keine eigene Frist
     */
    @Override
    public String getBasePeriodUnitCode() {
        return null;
    }
}
