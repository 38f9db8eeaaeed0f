/*
 * Splits a plain-text email into a body and a trailing signature or footer, using the sender's
 * name. process normalises whitespace and line breaks, and WindowRepresentation then trims each
 * line and labels every line with a Feature, from the top down. It picks the signature start by
 * trying four cues in turn: a thanks line followed by a name line, a line holding exactly the full
 * name, a run of four labelled lines, and finally reply or disclaimer markers. A shared dictionary
 * of lowercased person names is loaded once, when the class initialises.
 */
package com.alvitra.service.mail.tools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EmailSignature
{
    // If a line matches one of messageBottomRegexps,
    //  the message is forwarded/replied or has a footer, so cut the tail there
    private static String[] messageBottomRegexps = new String[]
    {
            "^(?i)\\-+\\s+original\\s+message\\s+\\-+",
            "^(?i)Sent from my iPhone",
            "^(?i)ticket\\s+#\\d+",
            "^(?i)disclaimer$",
            "^(?i)This e\\-mail and any(.*)",
            "^(?i)CONFIDENTIALITY NOTICE(.*)",
            "^(?i)This message and any attachment are confidential(.*)",
            "^(?i)This e-mail and any attachment(.*)"
    };

    /**
     * Each row is a set of lowercase tokens that must all appear, in any order, among one line's
     * cleaned tokens; e.g. "This email contains confidential information" fits the second row.
     */
    private static String[][] messageBottomWords = new String[][]
    {
            {"contain", "information", "confidential"},
            {"contains", "information", "confidential"},
            {"email", "attachments", "confidential"},
            {"message", "attachments", "confidential"}
    };

    /**
     * Looked up on the classpath through the class loader, one name per line.
     */
    private static String DICT_PATH = "data/person-names.dict";
    private static Set<String> dictionary;

    /**
     * Runs once at class initialisation; if loading throws, class initialisation fails and no
     * method of the class can be used.
     */
    static
    {
        loadDictionary();
    }

    public static Result process(String text, String name)
    {
        // Order matters: horizontal whitespace becomes plain spaces and CRLF becomes LF before the
        // last step collapses any whitespace run containing a newline into one newline; e.g. "Hi
        // \r\n\r\n  Bob" becomes "Hi\nBob".
        text = text.replaceAll("\t", "");
        text = text.replaceAll("\\uFFFD", "'");
        text = text.replaceAll("\\h", " ");
        text = text.replaceAll("\\r\\n", "\n");
        text = text.replaceAll("[\\s\\n]*\\n[\\s\\n]*", "\n");

        WindowRepresentation winRep = new WindowRepresentation(text, name);
        return winRep.process();
    }

    private static void loadDictionary()
    {
        dictionary = new HashSet<>();

        // getResourceAsStream returns null for a missing resource; the reader then fails, and that
        // failure is caught below and rethrown with context.
        try (InputStream is = EmailSignature.class.getClassLoader().getResourceAsStream(DICT_PATH))
        {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Entries are lowercased so they match the lowercased tokens produced by
                    // tokenize.
                    dictionary.add(line.toLowerCase());
                }
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed to load person names dictionary for EmailSignature", e);
        }
    }

    /**
     * Holds the two parts of the split; either may be an empty string.
     */
    public static class Result
    {
        private String withoutSignature;
        private String signature;

        public Result(String withoutSignature, String signature)
        {
            this.withoutSignature = withoutSignature;
            this.signature = signature;
        }

        public String getWithoutSignature()
        {
            return withoutSignature;
        }

        public String getSignature()
        {
            return signature;
        }
    }

    /**
     * Holds one message's trimmed lines, the sender's name tokens and a per-line Feature list; a
     * new instance is built for each process call.
     */
    private static class WindowRepresentation
    {
        /**
         * Number of consecutive labelled lines that by itself marks the start of a signature
         * block.
         */
        private static int MIN_WINDOW_SIZE = 4;
        private final List<String> lines;
        /**
         * Cleaned, lowercased and sorted name tokens; e.g. "Ann B. Lee" gives [ann, b, lee].
         */
        private final List<String> name;
        /**
         * Parallel to lines: entry i holds the Feature of line i, filled by process before any
         * detection runs.
         */
        private List<Feature> lineFeatures = new ArrayList<>();

        public WindowRepresentation(String text, String name)
        {
            if (name == null) name = "";
            lines = breakIntoLines(text);
            this.name = tokenize(name, true);
            // An empty name (or punctuation) gives empty tokens, which would match blank lines.
            this.name.removeIf(String::isEmpty);
            // Sorting lets isFullNameLine compare by plain list equality, whatever the word order.
            Collections.sort(this.name);
        }

        private List<String> breakIntoLines(String text)
        {
            String[] linesArr = text.split("\n");
            // Lines are trimmed so the anchored patterns and length limits below see no edge
            // spaces.
            return Arrays.stream(linesArr).map(line -> line.trim()).collect(Collectors.toList());
        }

        public Result process()
        {
            // Features must be computed in index order, because detectFeatures reads the stored
            // feature of the previous line.
            for (int i = 0; i < lines.size(); i++)
            {
                lineFeatures.add(detectFeatures(i));
            }

            int signStartPosition = getSignatureStartPosition();

            List<String> unsignLines;
            List<String> signLines;

            // -1 means no signature was found, so every line stays in the body and joining the
            // empty list gives an empty signature.
            if (signStartPosition == -1)
            {
                unsignLines = lines;
                signLines = Collections.EMPTY_LIST;
            }
            else
            {
                // The start line itself goes to the signature part.
                unsignLines = lines.subList(0, signStartPosition);
                signLines = lines.subList(signStartPosition, lines.size());
            }

            return new Result(joinLines(unsignLines), joinLines(signLines));
        }

        private String joinLines(List<String> lines)
        {
            return String.join("\n", lines);
        }

        /**
         * Returns the first signature line or -1, trying stronger cues first, so a thanks-and-name
         * pair wins over a full-name line, a window or a footer marker.
         */
        private int getSignatureStartPosition()
        {
            int pos = detectThankAndName();
            if (pos != -1) return pos;

            pos = detectFullNameOnly();
            if (pos != -1) return pos;

            int currWinSize = 0;
            List<Feature> winFeatures = new ArrayList<>();
            for (int i = 0; i < lines.size(); i++)
            {
                Feature feature = getLineFeature(i);
                if (!feature.equals(Feature.UNKNOWN))
                {
                    currWinSize++;
                    winFeatures.add(feature);
                }
                else
                {
                    currWinSize = 0;
                    winFeatures.clear();
                }

                if (!checkWindowPossibleFeatures(winFeatures))
                {
                    currWinSize = 0;
                    winFeatures.clear();
                }

                if (currWinSize == MIN_WINDOW_SIZE) return i - currWinSize + 1;
            }

            // Footer and reply markers are tried only when no window was found.
            return detectBottom();
        }

        // try to detect the end of email
        private int detectBottom()
        {
            for (int i = 0; i < lines.size(); i++)
            {
                String line = getLine(i);

                for (String regx : messageBottomRegexps)
                {
                    if (line.matches(regx))
                    {
                        return i;
                    }
                }

                List<String> tokens = tokenize(line, true);
                for (String[] words : messageBottomWords)
                {
                    if (containsAllWords(tokens, words))
                    {
                        return i;
                    }
                }
            }

            return -1;
        }

        // Possible features are the features that we catch inside of the valid window
        private boolean checkWindowPossibleFeatures(List<Feature> features)
        {
            if (features.size() < 3) return true;

            if (!features.contains(Feature.POSSIBLE_ADDRESS)) return true;

            // If window contains only possible addresses, it seems this window isn't the signature
            if (features.stream().distinct().count() == 1) return false;
            return true;
        }

        /**
         * Returns the index of a THANK line directly followed by a name line, so the thanks line
         * opens the signature; for the last line the next feature is null and the pair is skipped.
         */
        private int detectThankAndName()
        {
            for (int i = 0; i < lines.size(); i++)
            {
                Feature curFeature = getLineFeature(i);
                Feature nextFeature = getLineFeature(i + 1);

                if ((curFeature != null && nextFeature != null) &&
                        (curFeature.equals(Feature.THANK)) &&
                        (nextFeature.equals(Feature.PART_NAME) || nextFeature.equals(Feature.FULL_NAME_ONLY)))
                {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Returns the first line whose sorted tokens equal the name tokens; with an empty name
         * list no line matches, because every line yields at least one token.
         */
        private int detectFullNameOnly()
        {
            for (int i = 0; i < lines.size(); i++)
            {
                if (getLineFeature(i).equals(Feature.FULL_NAME_ONLY)) return i;
            }

            return -1;
        }

        /**
         * Out-of-range indexes give null, so callers can look at neighbouring lines without bounds
         * checks.
         */
        private String getLine(int i)
        {
            if (i < 0) return null;

            return lines.size() > i ? lines.get(i) : null;
        }

        private Feature getLineFeature(int i)
        {
            if (i < 0) return null;

            return lineFeatures.size() > i ? lineFeatures.get(i) : null;
        }

        /**
         * The order of checks sets priority: a line with both thanks and digits counts as THANK,
         * and a line with the name and an email counts as a name. Returns null only for an
         * out-of-range index.
         */
        private Feature detectFeatures(int i)
        {
            String line = getLine(i);
            String nextLine = getLine(i + 1);

            if (line == null)
            {
                return null;
            }
            if (isThankYouLine(line))
            {
                return Feature.THANK;
            }
            if (containsPhone(line))
            {
                return Feature.PHONE;
            }

            // Only the previous line's feature exists yet; the next line is consulted by its text
            // alone.
            Feature prevFeature = getLineFeature(i - 1);

            if (isFullNameLine(line))
            {
                return Feature.FULL_NAME_ONLY;
            }
            else if (containsPartName(line))
            {
                return Feature.PART_NAME;
            }
            else if (prevFeature != null && prevFeature.equals(Feature.THANK) && containsPartDictName(line))
            {
                return Feature.PART_NAME;
            }
            if (isTitleLine(line))
            {
                return Feature.TITLE_ONLY;
            }
            if (containsEmail(line))
            {
                return Feature.EMAIL;
            }
            if (isPrePhone(line) && (nextLine != null && containsPhone(nextLine)))
            {
                return Feature.PREPHONE;
            }
            if (containsPossibleAddress(line))
            {
                return Feature.POSSIBLE_ADDRESS;
            }
            if (isCompanyLine(line))
            {
                return Feature.COMPANY_ONLY;
            }

            return Feature.UNKNOWN;
        }

        private boolean containsPartDictName(String line)
        {
            // Only lines of at most 30 characters are checked, and only their first cleaned token
            // is looked up.
            if (line.length() > 30) return false;

            List<String> lineTokens = tokenize(line, true);
            String firstToken = lineTokens.get(0);

            if (dictionary.contains(firstToken)) return true;

            return false;
        }

        private boolean isCompanyLine(String text)
        {
            return false;
        }

        private boolean isThankYouLine(String text)
        {
            if (text.length() > 40) return false;

            // The keyword must start the line, and every later character must be a letter,
            // whitespace, dot, comma or exclamation mark, with at least one of them; so "Thanks!"
            // and "Best regards," match, but "Thank" alone or any line with digits does not.
            String exp = "^(?i)(thx|cheers|many|kind|regard|thank|best)[\\sa-z\\.,\\!]+";
            return text.matches(exp);
        }

        private boolean containsPossibleAddress(String text)
        {
            // Needs a digit, a lowercase letter and a comma anywhere in the line, e.g. "12 Main
            // St, Springfield".
            return lineMatcher("\\d", text) && lineMatcher("[a-z]", text) && text.contains(",");
        }

        private boolean containsPhone(String text)
        {
            // Finds two digits, an optional space or hyphen, then four digits anywhere in the
            // line, e.g. "555-1234".
            return lineMatcher("(?i)(\\-?\\d)*\\d\\d\\s?\\-?\\s?\\d\\d\\d\\d", text);
        }

        private boolean isPrePhone(String text)
        {
            // matches needs the whole line, so only a line that is exactly "direct:", in any case,
            // qualifies.
            return text.matches("^(?i)direct\\:");
        }

        private boolean containsPartName(String text)
        {
            // True when any single name token appears among the line's cleaned tokens; an empty
            // name list never matches.
            List<String> textTokens = tokenize(text, true);

            for (String elem : name)
            {
                if (textTokens.contains(elem)) return true;
            }

            return false;
        }

        private boolean isFullNameLine(String text)
        {
            // Sorting the line's tokens makes "Lee, Ann" equal a name of "Ann Lee": both give
            // [ann, lee] once the comma is stripped.
            List<String> textName = tokenize(text, true);

            Collections.sort(textName);
            return textName.equals(name);
        }

        private boolean containsEmail(String text)
        {
            // Besides the address, the match needs one character before it and one after it, each
            // other than <, >, (, ) or |.
            return lineMatcher("(?i)[^(\\<|\\>)][\\w|\\+|\\.|\\_|\\-]+\\@[\\w|\\-|\\_|\\.]+" +
                    "\\.[a-zA-z]{2,5}[^(\\<|\\>)]", text);
        }

        private boolean isTitleLine(String text)
        {
            return false;
        }

        private List<String> tokenize(String text, boolean cleanTokens)
        {
            // Splits on whitespace and non-breaking spaces, then lowercases; with cleanTokens
            // every character other than a letter, digit or underscore is removed, which can leave
            // empty tokens, e.g. "-" becomes "".
            Stream<String> stream = Arrays.stream(text.split("[\\s\\xA0]+"))
                    .map(line -> line.trim().toLowerCase());
            if (cleanTokens)
            {
                stream = stream.map(token -> token.replaceAll("[^A-Za-z0-9_]", ""));
            }
            return stream.collect(Collectors.toList());
        }

        private List<String> listsIntersection(List<String> list1, List<String> list2)
        {
            // Keeps the elements of list2 that occur in list1, in list2 order, with duplicates
            // included.
            List<String> intersection = new ArrayList<>();

            for (String el2 : list2)
            {
                if (list1.contains(el2)) intersection.add(el2);
            }

            return intersection;
        }

        /**
         * Each word must be present as a whole token, not as a substring.
         */
        private boolean containsAllWords(List<String> line, String[] words)
        {
            for (String word : words)
            {
                if (!line.contains(word)) return false;
            }
            return true;
        }

        /**
         * Uses find, so the pattern may match anywhere in the line, unlike the String.matches
         * checks, which need the whole line.
         */
        private static boolean lineMatcher(String patternStr, String line)
        {
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(line);
            return matcher.find();
        }
    }

    /**
     * Label of one line; every label except UNKNOWN extends a signature window.
     */
    private enum Feature
    {
        PHONE,
        PREPHONE,
        EMAIL,
        PART_NAME,
        FULL_NAME_ONLY,
        TITLE_ONLY,
        THANK,
        UNKNOWN,
        POSSIBLE_ADDRESS,
        COMPANY_ONLY
    }

    /**
     * Runs the splitter on a sample message file and writes out only the body without its
     * signature.
     */
    public static void main(String[] args) throws Exception
    {
        String text = new String(Files.readAllBytes(Paths.get("email/1.eml")));

        String name = "John Sample";

        EmailSignature.Result cleanedText = EmailSignature.process(text, name);
        Files.write(Paths.get("email/cleaner_modified.eml"), cleanedText.getWithoutSignature().getBytes());
    }
}
