package kd.bos.dataentity.entity;

/** Stand-in for the platform's multi-language text: one text. */
public class LocaleString {
	private final String localeValue;

	public LocaleString(String localeValue) {
		this.localeValue = localeValue;
	}

	public String getLocaleValue() {
		return localeValue;
	}

	@Override
	public String toString() {
		return localeValue;
	}
}
