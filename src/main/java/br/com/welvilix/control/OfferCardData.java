package br.com.welvilix.control;

import java.util.Locale;

/** Immutable display values for an offer card, with fallbacks for missing data. */
public final class OfferCardData{
    /**
     * The only valid grades; any other value is treated as not evaluated.
     */
    static final int GRADE_RUIM=0, GRADE_MEDIA=1, GRADE_BOA=2;
    private static final Locale BR=new Locale("pt","BR");
    public final String platform, fare, duration, distance, perKm, perHour, rating, trips, status;
    public final boolean loading;
    public final int evaluatedGrade;

    public OfferCardData(OfferParser.Offer offer,String profileName,int grade,boolean evaluated,boolean loading){
        this.platform=profileName==null||profileName.trim().isEmpty()?"Oferta":profileName;
        this.loading=loading;
        boolean ready=offer!=null&&!loading;
        // -1 means no valid grade, so quality() returns an empty string.
        this.evaluatedGrade=ready&&evaluated&&grade>=GRADE_RUIM&&grade<=GRADE_BOA?grade:-1;
        // NaN when not ready makes positive() false, so every value falls back to its dash
        // placeholder.
        double v=ready?offer.value:Double.NaN,km=ready?offer.km:Double.NaN,min=ready?offer.minutes:Double.NaN;
        // Value 30 over 12 km gives 2.5, shown as "2,50".
        this.perKm=positive(v)&&positive(km)?number(v/km,2):"—";
        // Value 30 over 20 minutes gives 60*30/20 = 90, shown as "90,00".
        this.perHour=positive(v)&&positive(min)?number(60*v/min,2):"—";
        // The rating is boxed, so null is checked first, and it is shown only when above 0 and at
        // most 5.
        this.rating=ready&&offer.rating!=null&&positive(offer.rating)&&offer.rating<=5?number(offer.rating,2):"—";
        String t=ready?CopilotServiceLabels.trips(offer.trips):null;
        this.trips=t==null?"— corridas":t;
        this.fare=positive(v)?"R$ "+number(v,2):"R$ —";
        this.distance=positive(km)?number(km,1)+" km":"— km";
        this.duration=positive(min)?number(min,0)+" min":"— min";
        // Uses the same validity test as evaluatedGrade and uppercases the label with pt-BR rules.
        this.status=ready&&evaluated&&grade>=GRADE_RUIM&&grade<=GRADE_BOA?OfferMath.label(grade).toUpperCase(BR):"";
    }
    public String quality(){ return evaluatedGrade==GRADE_RUIM?"RUIM":evaluatedGrade==GRADE_MEDIA?"MÉDIA":evaluatedGrade==GRADE_BOA?"BOA":""; }
    private static boolean positive(double value){ return Double.isFinite(value)&&value>0; }
    /**
     * The "%," format with pt-BR uses a dot for grouping and a comma for decimals, so 1234.5 with
     * 2 digits gives "1.234,50".
     */
    private static String number(double value,int digits){ return Double.isFinite(value)?String.format(BR,"%,."+digits+"f",value):"—"; }
}
