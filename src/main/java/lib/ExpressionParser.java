package lib;

/**
 * The template helpers of CaptureLoop's blend mode (static), and the arithmetic of
 * evaluateExpression: numbers, + - * / % ^ (power, right-assoc), unary signs and
 * parentheses, read by recursive descent. Call advance() once, then parseExpression(); parsing
 * stops at the first character it cannot use, which is left in current with pos at its index.
 */
final class ExpressionParser {
    final String expression;
    /**
     * Starts at -1 so the first advance reads index 0.
     */
    int pos = -1;
    int current;

    ExpressionParser(String expression) {
        this.expression = expression;
    }

    void advance() {
        // -1 past the end never equals an operator or digit, so every loop stops there.
        current = ++pos < expression.length() ? expression.charAt(pos) : -1;
    }

    private boolean accept(int ch) {
        // Blanks before a token are skipped; a blank inside a number ends it.
        while (current == ' ' || current == '\t') {
            advance();
        }
        if (current == ch) {
            advance();
            return true;
        }
        return false;
    }

    double parseExpression() {
        double value = parseTerm();
        while (true) {
            if (accept('+')) {
                // The loop keeps + and - left-associative: 8-3-2 is 3.
                value += parseTerm();
            } else if (accept('-')) {
                value -= parseTerm();
            } else {
                return value;
            }
        }
    }

    private double parseTerm() {
        double value = parseFactor();
        while (true) {
            if (accept('*')) {
                value *= parseFactor();
            } else if (accept('/')) {
                // Division by zero gives infinity or NaN, not an exception, as double arithmetic
                // does.
                value /= parseFactor();
            } else if (accept('%')) {
                // % keeps the left operand's sign: -7%3 is -1.
                value %= parseFactor();
            } else {
                return value;
            }
        }
    }

    private double parseFactor() {
        // Unary signs nest: --3 is 3, and -2^2 is -4 because ^ is read inside the sign.
        if (accept('+')) {
            return parseFactor();
        }
        if (accept('-')) {
            return -parseFactor();
        }
        double value;
        int start = pos;
        if (accept('(')) {
            value = parseExpression();
            if (!accept(')')) {
                throw new IllegalArgumentException(String.valueOf((char) current));
            }
        } else if ((current >= '0' && current <= '9') || current == '.') {
            start = pos;
            while ((current >= '0' && current <= '9') || current == '.') {
                advance();
            }
            // An exponent is read only after digits, e.g. 1.5e-3; a bare "1e" reaches parseDouble
            // and fails.
            if (current == 'e' || current == 'E') {
                advance();
                if (current == '+' || current == '-') {
                    advance();
                }
                while (current >= '0' && current <= '9') {
                    advance();
                }
            }
            // A malformed run such as 1.2.3 makes parseDouble throw NumberFormatException.
            value = Double.parseDouble(expression.substring(start, pos));
        } else {
            // At the end of input the message is the whole expression, otherwise the unexpected
            // char.
            throw new IllegalArgumentException(current < 0 ? expression : String.valueOf((char) current));
        }
        // Recursing into parseFactor makes ^ right-associative: 2^3^2 is 2^9 = 512, and 2^-1 is
        // 0.5.
        if (accept('^')) {
            value = Math.pow(value, parseFactor());
        }
        return value;
    }

    /**
     * Paints the pixels of src that the mask sets into dst, at the same coordinates.
     */
    static void applyBlend(ImageCodec src, ImageCodec dst, BitGrid mask) {
        int[] from = src.toPixels(null, true);
        int[] to = dst.toPixels(null, true);
        int width = dst.getWidth();
        // Clipped to the mask bounds, non-negative coordinates and both images, so no index leaves
        // either array.
        for (int y = Math.max(mask.getAnchorY(), 0); y <= mask.getMaxY() && y < dst.getHeight() && y < src.getHeight(); y++) {
            for (int x = Math.max(mask.getAnchorX(), 0); x <= mask.getMaxX() && x < width && x < src.getWidth(); x++) {
                if (mask.getPixel(x, y)) {
                    // Row offsets use each image's own width, as the two may differ.
                    to[y * width + x] = from[y * src.getWidth() + x];
                }
            }
        }
        // Written back because toPixels may hand out a copy rather than the image's own array.
        dst.withPixels(to);
    }

    /**
     * The number of template pixels that may differ in blend mode: (100 - percent) % of the
     * template's opaque pixels.
     */
    static int blendAmount(ImageCodec template, int[] pixels, int percent) {
        // E.g. 90 percent on 400 opaque pixels allows 40 of them to differ.
        return TaskUtil.applyPercent(Pixels.countOpaque(pixels, template.getWidth(), template.getWidth(), template.getHeight()), 100 - percent);
    }

    /**
     * Adds every position of the frame where the template matches in blend mode to out.
     */
    static void blendInto(ImageCodec frame, ImageCodec template, int percent, Sequence out) {
        int[] templatePixels = template.toPixels(null, true);
        PatternMatcher.matchAll(frame.toPixels(null, true), frame.getWidth(), frame.getWidth(), frame.getHeight(), templatePixels, template.getBitDepth() > 0, template.getWidth(), template.getWidth(), template.getHeight(), blendAmount(template, templatePixels, percent), out);
    }
}
