/*
 * A JFormattedTextField formatter that rejects, as a ParseException, any text that the compiled
 * pattern does not match in full, and hands matching text to DefaultFormatter.
 */
package st500.utils;

import java.text.ParseException;
import java.util.regex.Pattern;

import javax.swing.text.DefaultFormatter;

/**
 * Formatter of a JFormattedTextField that accepts only text matching the whole pattern.
 */
public class RegexFormatter extends DefaultFormatter {

	private static final long serialVersionUID = 1L;

	private final Pattern pattern;

	public RegexFormatter(String regex) {
		pattern = Pattern.compile(regex);
		// Insert mode, so typing does not replace the characters after the caret.
		setOverwriteMode(false);
	}

	@Override
	public Object stringToValue(String text) throws ParseException {
		// matches() needs the whole text to fit. With the pattern \d+, "12a" fails even though
		// "12" matches. Null is refused before the matcher runs.
		if (text == null || !pattern.matcher(text).matches()) {
			throw new ParseException("Текст не соответствует шаблону " + pattern.pattern(), 0);
		}
		return super.stringToValue(text);
	}
}
