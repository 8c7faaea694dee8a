package lib;

/**
 * Checks a bound service parameter against its RangeConstraint min and max.
 */
final class ConstraintValidator {
    private ConstraintValidator() {
    }

    /** A number must lie in [min, max], a text's length too; null fails, other values pass. */
    static boolean validate(RangeConstraint limit, Class type, Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d >= limit.min() && d <= limit.max();
        }
        if (value instanceof String) {
            return validateString(limit, (String) value);
        }
        // Anything neither number nor text passes when present; type is not consulted.
        return value != null;
    }

    static boolean validateString(RangeConstraint limit, String value) {
        // Length counts UTF-16 chars; min 2 and max 5 accept "abc" but not "a".
        return value != null && value.length() >= limit.min() && value.length() <= limit.max();
    }
}
