/*
 * Turns single-line text commands into Command objects. normalizeElement rewrites a line such as
 * <tag>set a="1"</tag> into a self-closing element. escapeXmlText escapes only the text inside
 * double quotes. process hands the element to a Digester that the constructor sets up with one
 * create-and-set-properties rule pair per command element name. A body becomes quoted only when
 * normalizeElement turns it into a cdata attribute, so escaping that text needs the normalizing
 * step first. The Digester is state shared by every process call and is reset at the start of each
 * one.
 */
package com.briberia.adapters.gateway;

import com.briberia.adapters.gateway.commands.CloseID;
import com.briberia.adapters.gateway.commands.GetKActionList;
import com.briberia.adapters.gateway.commands.GetKAudioOut;
import com.briberia.adapters.gateway.commands.GetKAudioOutMode;
import com.briberia.adapters.gateway.commands.GetKAudioOutVolume;
import com.briberia.adapters.gateway.commands.GetKChannel;
import com.briberia.adapters.gateway.commands.GetKCurrentFullScreenLayout;
import com.briberia.adapters.gateway.commands.GetKCurrentLayout;
import com.briberia.adapters.gateway.commands.GetKDynamicText;
import com.briberia.adapters.gateway.commands.GetKFullScreenLayout;
import com.briberia.adapters.gateway.commands.GetKFullScreenLayoutList;
import com.briberia.adapters.gateway.commands.GetKFullScreenLayoutThumbnail;
import com.briberia.adapters.gateway.commands.GetKLayout;
import com.briberia.adapters.gateway.commands.GetKLayoutList;
import com.briberia.adapters.gateway.commands.GetKRoom;
import com.briberia.adapters.gateway.commands.GetKRoomList;
import com.briberia.adapters.gateway.commands.GetParameterInfo;
import com.briberia.adapters.gateway.commands.OpenID;
import com.briberia.adapters.gateway.commands.SetKAudioOut;
import com.briberia.adapters.gateway.commands.SetKAudioOutMode;
import com.briberia.adapters.gateway.commands.SetKAudioOutVolume;
import com.briberia.adapters.gateway.commands.SetKChannel;
import com.briberia.adapters.gateway.commands.SetKCurrentFullScreenLayout;
import com.briberia.adapters.gateway.commands.SetKCurrentLayout;
import com.briberia.adapters.gateway.commands.SetKDisableAlarmGroup;
import com.briberia.adapters.gateway.commands.SetKDynamicText;
import com.briberia.adapters.gateway.commands.SetKEnableAlarmGroup;
import com.briberia.adapters.gateway.commands.SetKFireAction;
import com.briberia.adapters.gateway.commands.SetKHideFullScreenLayout;
import com.briberia.adapters.gateway.commands.SetKResolution;
import com.briberia.adapters.gateway.commands.SetKSaveLayout;
import com.briberia.adapters.gateway.commands.SetKStatusMessage;
import com.briberia.adapters.gateway.commands.SetKTimer;
import com.briberia.adapters.gateway.commands.SetKTimer2;
import com.briberia.adapters.gateway.commands.SetKTimerTrigger;
import com.briberia.adapters.gateway.commands.SetKToggleAspectRatio;
import com.briberia.adapters.gateway.commands.SetKUnlatch;

import java.io.IOException;
import java.io.StringReader;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.StringTokenizer;

import org.apache.commons.digester.Digester;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

public class Parser {

    /**
     * One Digester holds every rule and is reused by each process call, which clears its object
     * stack, so parses on one Parser run one at a time.
     */
    private final Digester parser = new Digester();

    /**
     * Parallel to AUDIO_PROPERTIES: the attribute at each index is set through the property at the
     * same index, so Type="x" reaches property type and AES reaches aes, while attributes not
     * listed keep their own name.
     */
    private static String[] AUDIO_ATTRIBUTES = {"Type", "Input", "Group", "AES", "Channel", "Level", "Uri"};

    private static String[] AUDIO_PROPERTIES = {"type", "input", "group", "aes", "channel", "level", "uri"};

    /**
     * Same index pairing for setKTimer2, so StartTime fills startTime and EndMode fills endMode.
     */
    private static String[] TIMER_ATTRIBUTES = {"TimerName", "StartTime", "PresetTime", "TimerMode", "EndMode"};

    private static String[] TIMER_PROPERTIES = {"timerName", "startTime", "presetTime", "timerMode", "endMode"};

    /**
     * Serves both as the tokenizer delimiter and as the token that moves escapeXmlText in and out
     * of a quoted value.
     */
    private static final String STR_DELIMITER = "\"";

    /**
     * Each constant pairs a character with its XML entity. escapeXmlChar compares characters
     * against sourceChar and also scans every escapeStr to spot text that is already escaped.
     */
    public enum XmlChar {
        LT('<', "&lt;")
        , GT('>', "&gt;")
        , QUOTE('\"', "&quot;")
        , AMP('&', "&amp;")
        , APOS('\'', "&apos;");

        public final char sourceChar;
        public final String escapeStr;

        XmlChar(char source, String escapeChar) {
            sourceChar = source;
            escapeStr = escapeChar;
        }

    }

    public Parser() {
        // No DTD validation, so the rules below are the only thing that decides which element
        // names produce objects.
        parser.setValidating(false);
        // If the SAX parser does not support this feature, the exception is dropped and the
        // Digester runs without it.
        try {
            // refuse DOCTYPE declarations so no external entities get resolved
            parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {
        }
        {
            // Each block registers two rules under the bare element name, which as a Digester
            // pattern matches only a root element with that name. The create rule pushes a new
            // instance, then the set-properties rule copies each attribute onto the property of
            // the same name. The create rule must be added first, because rules fire in
            // registration order and set-properties acts on the top of the stack.
            Class cl = OpenID.class;
            String tag = "openID";
            this.parser.addObjectCreate(tag,cl);
            this.parser.addSetProperties(tag);
        }
        {
            Class cl = CloseID.class;
            String tag = "closeID";
            this.parser.addObjectCreate(tag,cl);
            this.parser.addSetProperties(tag);
        }
        {
            Class cl = GetKAudioOut.class;
            String tag = "getKAudioOut";
            this.parser.addObjectCreate(tag,cl);
            this.parser.addSetProperties(tag);
        }
        {
            Class cl = GetKAudioOutMode.class;
            String tag = "getKAudioOutMode";
            this.parser.addObjectCreate(tag,cl);
            this.parser.addSetProperties(tag);
        }{
            Class c = GetKAudioOutVolume.class;
            String tag = "getKAudioOutVolume";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = SetKAudioOut.class;
            String tag = "setKAudioOut";
            this.parser.addObjectCreate(tag, c);
            // Uses the mapped form, so capitalised attributes such as Level and Uri fill the
            // lower-case properties listed in AUDIO_PROPERTIES.
            this.parser.addSetProperties(tag, AUDIO_ATTRIBUTES, AUDIO_PROPERTIES);
            }{
            Class c = SetKAudioOutMode.class;
            String tag = "setKAudioOutMode";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = SetKAudioOutVolume.class;
            String tag = "setKAudioOutVolume";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }{
            Class c = GetKCurrentLayout.class;
            String tag = "getKCurrentLayout";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = GetKLayoutList.class;
            String tag = "getKLayoutList";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = GetKLayout.class;
            String tag = "getKLayout";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = GetKFullScreenLayout.class;
            String tag = "getKFullScreenLayout";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = GetKRoomList.class;
            String tag = "getKRoomList";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = GetKRoom.class;
            String tag = "getKRoom";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = SetKCurrentLayout.class;
            String tag = "setKCurrentLayout";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = SetKCurrentFullScreenLayout.class;
            String tag = "setKCurrentFullScreenLayout";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = GetKCurrentFullScreenLayout.class;
            String tag = "getKCurrentFullScreenLayout";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = GetKFullScreenLayoutThumbnail.class;
            String tag = "getKFullScreenLayoutThumbnail";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = SetKSaveLayout.class;
            String tag = "setKSaveLayout";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = GetKChannel.class;
            String tag = "getKChannel";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = SetKChannel.class;
            String tag = "setKChannel";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = SetKDisableAlarmGroup.class;
            String tag = "setKDisableAlarmGroup";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = SetKEnableAlarmGroup.class;
            String tag = "setKEnableAlarmGroup";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = SetKDynamicText.class;
            String tag = "setKDynamicText";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = GetKDynamicText.class;
            String tag = "getKDynamicText";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = SetKFireAction.class;
            String tag = "setKFireAction";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = SetKStatusMessage.class;
            String tag = "setKStatusMessage";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = SetKUnlatch.class;
            String tag = "setKUnlatch";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = SetKTimer.class;
            String tag = "setKTimer";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = SetKTimerTrigger.class;
            String tag = "setKTimerTrigger";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = GetParameterInfo.class;
            String tag = "getParameterInfo";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = SetKTimer2.class;
            String tag = "setKTimer2";
            this.parser.addObjectCreate(tag, c);
            // Mapped like setKAudioOut, but through the TIMER arrays, so TimerName fills
            // timerName.
            this.parser.addSetProperties(tag, TIMER_ATTRIBUTES, TIMER_PROPERTIES);
        }
        {
            Class c = SetKToggleAspectRatio.class;
            String tag = "setKToggleAspectRatio";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = GetKActionList.class;
            String tag = "getKActionList";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = SetKResolution.class;
            String tag = "setKResolution";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = GetKFullScreenLayoutList.class;
            String tag = "getKFullScreenLayoutList";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
        {
            Class c = SetKHideFullScreenLayout.class;
            String tag = "setKHideFullScreenLayout";
            this.parser.addObjectCreate(tag, c);
            this.parser.addSetProperties(tag);
        }
    }

    /**
     * Parses one element string, normally the output of normalizeElement, and returns the object
     * built by the rule for its root element. An IO or SAX error returns null; this includes
     * malformed XML and a DOCTYPE refused by the feature set in the constructor.
     */
    public Command process(String element){
        StringReader sreader = new StringReader(element);
        // Drops any objects left on the stack from an earlier parse, including one that failed
        // partway, and the root it made, so an unregistered name gives null.
        this.parser.clear();
        this.parser.resetRoot();
        try {
            // parse returns the first object pushed, which is the one made for the root element,
            // and the cast expects every registered class to be a Command.
            return (Command) this.parser.parse(sreader);
        } catch (IOException e) {
        } catch (SAXException e) {
        }
        return null;
    }

    /**
     * Rewrites one line into a self-closing element and expects a bare opening tag, as in
     * <name>body</name>. A leading "set " or "get " in the body is dropped and the rest becomes
     * attributes. A body without that prefix, or a "set " body with no '=', becomes a cdata
     * attribute instead. Input that is already self-closing comes back trimmed, and other input
     * that does not fit returns null.
     */
    public String normalizeElement(String inputLine){
        // Checked before trimming. Four characters is the length of the shortest accepted form,
        // <a/>.
        if (inputLine == null || inputLine.length() < 4)
            return null;
        String s = inputLine.trim();
        if (!s.startsWith("<"))
            return null;
        int nameTerminatorIndex = s.indexOf('>', 1);
        // -1 means there is no '>', and index 1 would be the empty tag <>.
        if ((nameTerminatorIndex == -1) || (nameTerminatorIndex < 2))
            return null;
        if (s.charAt(nameTerminatorIndex - 1) == '/') // <elem /> or <elem/> -- in this context we leave those kinds of
            // elements untouched
            return s;
        int firstAttributeIndex = nameTerminatorIndex + 1;
        // Skips spaces after the opening tag, so a body such as <x>  set a="1"</x> still shows its
        // prefix at firstAttributeIndex.
        while ((firstAttributeIndex < s.length()) && (s.charAt(firstAttributeIndex) == ' '))
            firstAttributeIndex++;
        // The first '>' ends the name. An opening tag with attributes therefore puts them into
        // name, endName is not found and the method returns null.
        String name = s.substring(1, nameTerminatorIndex);
        String endName = "</" + name + ">";
        // indexOf finds the first closing tag with this name; the body is cut there.
        int endElementindex = s.indexOf(endName);
        if (endElementindex == -1) // malformed element
            return null;
        if (s.substring(firstAttributeIndex).startsWith("set ")) // test if this element starts with "set " and removes
            // it
        {
            // Removes only the four characters of the prefix and keeps the opening tag and any
            // spaces before the prefix.
            s = s.substring(0, firstAttributeIndex) + s.substring(firstAttributeIndex + "set ".length());
            if (!StringUtils.contains(s, "=")) // if it doesnt already have attributes, we get this element's inside
                // and make it an attribute
            {
                // Found again because removing the prefix moved the closing tag four characters to
                // the left.
                endElementindex = s.indexOf(endName);
                String cdata = s.substring(firstAttributeIndex, endElementindex);
                // Example: <setKDynamicText>set hello</setKDynamicText> becomes <setKDynamicText
                // cdata="hello"/>, and the two replaceFirst calls then find nothing to change. An
                // empty body leaves s for those calls, so <x>set </x> ends as <x />.
                if (cdata.length() > 0)
                    s = "<" + name + " cdata=\"" + cdata + "\"/>";
            }
        } else if (s.substring(firstAttributeIndex).startsWith("get ")) // test if this element starts with "get " and
            // removes it
            s = s.substring(0, firstAttributeIndex) + s.substring(firstAttributeIndex + "get ".length());
        else {
            // A body with no set or get prefix is taken whole, so <openID>5</openID> becomes
            // <openID cdata="5"/>. An empty body lets <getKRoomList></getKRoomList> end as
            // <getKRoomList />.
            String cdata = s.substring(firstAttributeIndex, endElementindex);
            if (cdata.length() > 0)
                s = "<" + name + " cdata=\"" + cdata + "\"/>";
        }
        // Closes the element. For <setKChannel>set channel="3"</setKChannel>, the prefix step gave
        // <setKChannel>channel="3"</setKChannel>. This line gives <setKChannel>channel="3"/>, and
        // the next line turns the opening '>' into a space, giving <setKChannel channel="3"/>.
        s = s.replaceFirst(endName, "/>");
        s = s.replaceFirst("<" + name + ">", "<" + name + " ");
        return s;
    }

    /**
     * Escapes only text inside double quotes. For example, a="x<y" b>c becomes a="x&lt;y" b>c.
     * Empty input returns an empty string.
     */
    public String escapeXmlText(String inputLine) {
        // Returning the delimiters as tokens lets the loop see each quote and toggle openedStr;
        // empty stretches between quotes produce no token. With unbalanced quotes, as in a="x<y,
        // everything after the last quote is escaped.
        StringTokenizer st = new StringTokenizer(inputLine, STR_DELIMITER, true);
        StringBuilder sb = new StringBuilder();
        boolean openedStr = false;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals(STR_DELIMITER)) {
                sb.append(token);
                openedStr = !openedStr;
            } else {
                if (openedStr)
                    sb.append(escapeXmlChar(token));
                else
                    sb.append(token);
            }
        }
        return sb.toString();
    }

    /**
     * Walks the token with a character iterator while i tracks the same position, so
     * indexOf(escapeStr, i) == i tests whether an entity starts exactly at the current '&'. Each
     * of the five special characters becomes its entity and every other character is copied
     * unchanged.
     */
    private String escapeXmlChar(String inputLine) {
        StringBuilder sb = new StringBuilder();
        StringCharacterIterator iterator = new StringCharacterIterator(inputLine);
        char character = iterator.current();
        int i = 0;
        while (character != CharacterIterator.DONE) {
            if (character == XmlChar.LT.sourceChar) {
                sb.append(XmlChar.LT.escapeStr);
            } else if (character == XmlChar.GT.sourceChar) {
                sb.append(XmlChar.GT.escapeStr);
            } else if (character == XmlChar.QUOTE.sourceChar) {
                sb.append(XmlChar.QUOTE.escapeStr);
            } else if (character == XmlChar.APOS.sourceChar) {
                sb.append(XmlChar.APOS.escapeStr);
            } else if (character == XmlChar.AMP.sourceChar) {
                // "&amp;" and "&lt;" are kept as they are, while "&x" becomes "&amp;x". Only the
                // five entities in XmlChar count, so a numeric reference such as "&#38;" is
                // escaped again.
                boolean alreadyEscaped = false;
                for (XmlChar xml : XmlChar.values()) {
                    if (inputLine.indexOf(xml.escapeStr, i) == i) {
                        alreadyEscaped = true;
                        break;
                    }
                }
                if (!alreadyEscaped)
                    sb.append(XmlChar.AMP.escapeStr);
                else
                    sb.append(character);
            } else {
                // the char is not a special one
                // add it to the result as is
                sb.append(character);
            }
            // Both advance once per pass, keeping i equal to the iterator's index for the indexOf
            // check.
            character = iterator.next();
            i++;
        }
        return sb.toString();
    }
}
