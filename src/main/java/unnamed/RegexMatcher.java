/*
 * A compiled regular expression that checks a whole input, as MainActivity checks the name and
 * hash of the update it is given.
 */
package unnamed;

import java.util.regex.Pattern;

public final class RegexMatcher {
    private final Pattern pattern;

    public RegexMatcher(String regex) {
        pattern = Pattern.compile(regex);
    }

    public boolean matches(CharSequence input) {
        return pattern.matcher(input).matches();
    }
}
