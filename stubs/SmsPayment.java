/* Stand-in for the SMS payment service, which is not rebuilt here: it answers every payment request unpaid. */
public class SmsPayment {
	/** The service that Dispatcher asks. */
	static SmsPayment service = new SmsPayment();

	/** Asks to pay price for item; true means paid. */
	boolean send(String item, int price) {
		return false;
	}
}
