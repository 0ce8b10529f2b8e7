/*
 * Holds one script character's name, colour, text-to-speech voice list, pitch, speed and two
 * flags, and converts it to and from XML in two layouts chosen by a version number. readFromXML
 * and writeXML each handle the enclosing chr element and pass the work to a helper for that
 * version; any other version throws a RuntimeException. The version 1 layout carries alias and
 * male fields that are read and discarded, and it has no voice list. The version 2 layout stores
 * the voice list between chrSelf and pitch. Equality and hashing use only the name.
 */
package app.script;

/**
 * A character of a script: its name, colour and text-to-speech voice settings,
 * read from and written to XML.
 */
public class ScriptCharacter {

    /**
     * Constructs an empty character.
     */
    public ScriptCharacter() { }
    /**
     * Starts as "", so a character made with the no-argument constructor still has a non-null name
     * for equals, hashCode and toString.
     */
    String       name                    = "";
    public int          color;
    /**
     * Holds pairs of engine id and voice code, stored in LocalizedName's language and value
     * fields.
     */
    UIScript.LocalizedNames ttsVoices;
    int          voicePitch;
    int          voiceSpeed;
    public Boolean      chrSelf;
    Boolean      showRecBtn;

    /**
     * These element names are read and written positionally, so for each version the reader's
     * order must match the writer's order exactly.
     */
    private static String chrKey = "chr";
    private static String alias1Key = "alias1";
    private static String alias2Key = "alias2";
    private static String chrSelfKey = "chrSelf";
    private static String maleKey = "male";
    private static String nameKey = "name";
    private static String shortNameKey = "shortName";
    private static String showRecBtnKey = "showRecBtn";
    private static String colorKey = "color";
    private static String ttsVoiceIdsKey = "ttsVoiceIds";
    private static String ttsVoiceIdKey = "ttsVoiceId";
    private static String engineIdKey = "engineId";
    private static String voiceCodeKey = "voiceCode";
    private static String voicePitchKey = "voicePitch";
    private static String voiceSpeedKey = "voiceSpeed";

    static ScriptCharacter readFromXML(TagReader reader, int rhrVersion) throws TagException
    {
        final ScriptCharacter chr = new ScriptCharacter();

        reader.expectStartTag(chrKey);
        // The version chooses the element order. The reader expects the chr start tag before this
        // point and the end tag after it, whichever branch runs.
        switch (rhrVersion) {
            case 1:
                readFromXmlV1(reader, chr);
                break;
            case 2:
                readFromXmlV2(reader, chr);
                break;
            default:
                throw new RuntimeException("IOScript.Chr constructFromXML Invalid rhrVersion:" + rhrVersion);
        }

        reader.expectEndTag(chrKey);

        return chr;
    }

    private static void readFromXmlV1 (final TagReader reader, final ScriptCharacter chr) throws TagException {
        // If alias1 is present, alias2 is taken to follow it; both values are discarded.
        if (reader.isStartTag(alias1Key)) {
            // Legacy aliases are read and ignored
            reader.readString(alias1Key);
            reader.readString(alias2Key);
        }
        chr.chrSelf = reader.readBoolean(chrSelfKey);
        // There are two version 1 orders. If male comes right after chrSelf, as writeXmlV1 writes
        // it, the long name comes before shortName. Otherwise shortName comes first. Either way,
        // the stored name comes from shortName.
        if (reader.isStartTag(maleKey)){
            reader.readBoolean(maleKey);
            reader.readString(nameKey);
            chr.name = reader.readString(shortNameKey);
            // A missing showRecBtn defaults to FALSE rather than staying null.
            if (reader.isStartTag(showRecBtnKey))
                chr.showRecBtn = reader.readBoolean(showRecBtnKey);
            else
                chr.showRecBtn = Boolean.FALSE;

            chr.color = reader.readInt(colorKey);
        }
        else {
            chr.name = reader.readString(shortNameKey);
            reader.readBoolean(maleKey);
            if (reader.isStartTag(nameKey)) reader.readString(nameKey);
            if (reader.isStartTag(showRecBtnKey)) chr.showRecBtn = reader.readBoolean(showRecBtnKey);
            else chr.showRecBtn = Boolean.FALSE;
            chr.color = reader.readInt(colorKey);
        }
        // Version 1 has no voice list, so an empty one is created here.
        chr.ttsVoices = new UIScript.LocalizedNames();
        chr.voicePitch = reader.readInt(voicePitchKey);
        chr.voiceSpeed = reader.readInt(voiceSpeedKey);
    }

    /**
     * Every version 2 field is required and read in a fixed order, with showRecBtn last; this
     * matches writeXmlV2.
     */
    private static void readFromXmlV2 (final TagReader reader, final ScriptCharacter chr) throws TagException {
        chr.name = reader.readString(shortNameKey);
        chr.color = reader.readInt(colorKey);
        chr.chrSelf = reader.readBoolean(chrSelfKey);
        chr.ttsVoices = new UIScript.LocalizedNames();
        readTtsVoices(reader, chr.ttsVoices);
        chr.voicePitch = reader.readInt(voicePitchKey);
        chr.voiceSpeed = reader.readInt(voiceSpeedKey);
        chr.showRecBtn = reader.readBoolean(showRecBtnKey);
    }

    /**
     * Keeps reading entries while the next tag is ttsVoiceId, each one an engineId followed by a
     * voiceCode. An empty list is allowed when the end tag comes straight away.
     */
    static void readTtsVoices(final TagReader r, final UIScript.LocalizedNames voices ) throws TagException {
        r.expectStartTag(ttsVoiceIdsKey);
        while (r.isStartTag(ttsVoiceIdKey)) {
            r.expectStartTag(ttsVoiceIdKey);
            String engineId = r.readString(engineIdKey);
            String voiceCode = r.readString(voiceCodeKey);
            r.expectEndTag(ttsVoiceIdKey);
            voices.add(new UIScript.LocalizedName(engineId, voiceCode));
        }
        r.expectEndTag(ttsVoiceIdsKey);
    }

    /**
     * Writes empty aliases, male as true, and the name as both name and shortName, so
     * readFromXmlV1 takes its male-first branch. The voice list is not written, so a version 1
     * round trip loses it.
     */
    private void writeXmlV1(final TagWriter writer, final int indent) {
        writer.writeStartTag(indent, chrKey);
        writer.writeString(indent + 1, alias1Key, "");
        writer.writeString(indent + 1, alias2Key, "");
        writer.writeBoolean(indent + 1, chrSelfKey, chrSelf);
        writer.writeBoolean(indent + 1, maleKey, true);
        writer.writeString(indent + 1, nameKey, name);
        writer.writeString(indent + 1, shortNameKey, name);
        writer.writeBoolean(indent + 1, showRecBtnKey, showRecBtn);
        writer.writeInt(indent + 1, colorKey, color);
        writer.writeInt(indent + 1, voicePitchKey, voicePitch);
        writer.writeInt(indent + 1, voiceSpeedKey, voiceSpeed);
        writer.writeEndTag(indent, chrKey);
    }

    private void writeXmlV2(final TagWriter writer, final int indent) {
        writer.writeStartTag(indent, chrKey);
        writer.writeString(indent + 1, shortNameKey, name);
        writer.writeInt(indent + 1, colorKey, color);
        writer.writeBoolean(indent + 1,chrSelfKey, chrSelf);
        writeTtsVoices( writer, indent + 1);
        writer.writeInt(indent + 1, voicePitchKey, voicePitch);
        writer.writeInt(indent + 1, voiceSpeedKey, voiceSpeed);
        writer.writeBoolean(indent + 1, showRecBtnKey, showRecBtn);
        writer.writeEndTag(indent, chrKey);
    }

    /**
     * Only versions 1 and 2 are accepted; any other value throws before anything is written.
     */
    public void writeXML(final TagWriter w, final int indent, final int ver) {

        switch (ver) {
            case 1:
                writeXmlV1(w, indent);
                break;
            case 2:
                writeXmlV2(w, indent);
                break;
            default:
                throw new RuntimeException("IOScript.Chr cwriteXML Invalid rhrVersion:" + ver);
        }
    }

    /**
     * Two characters with the same name are equal even when their colour, voices or flags differ.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || ScriptCharacter.class != o.getClass()) return false;

        final ScriptCharacter other = (ScriptCharacter) o;
        return name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(name);
    }

    /**
     * Each nesting level adds one to the indent. For example, indent 2 puts ttsVoiceIds at 2, each
     * ttsVoiceId at 3, and engineId and voiceCode at 4.
     */
    void writeTtsVoices(final TagWriter w, final int indent) {
        w.writeStartTag(indent, ttsVoiceIdsKey);
        for (final UIScript.LocalizedName inf : ttsVoices) {
            w.writeStartTag(indent + 1, ttsVoiceIdKey);
            w.writeString(indent + 2, engineIdKey, inf.language);
            w.writeString(indent + 2, voiceCodeKey, inf.value);
            w.writeEndTag(indent + 1, ttsVoiceIdKey);
        }
        w.writeEndTag(indent, ttsVoiceIdsKey);
    }

    @Override
    public String toString() {
        return name;
    }

    public ScriptCharacter(String name, int color, UIScript.LocalizedNames ttsVoices, int voicePitch,
                           int voiceSpeed, Boolean chrSelf, Boolean showRecBtn) {
        this.name = name;
        this.color = color;
        // The list passed in is stored as the same object, not copied.
        this.ttsVoices = ttsVoices;
        this.voicePitch = voicePitch;
        this.voiceSpeed = voiceSpeed;
        this.chrSelf = chrSelf;
        this.showRecBtn = showRecBtn;
    }

    /**
     * Both flags start FALSE. The colour is derived from the name, the pitch is random, the speed
     * is the default, and the voice list starts empty.
     */
    public ScriptCharacter(String name) {
        this.name = name;
        this.showRecBtn = this.chrSelf = Boolean.FALSE;
        this.color = FentavexUtil.colorForName(name);
        this.ttsVoices = new UIScript.LocalizedNames();
        this.voicePitch = SpeechSynthesizer.randomPitch();
        this.voiceSpeed = SpeechSynthesizer.defaultSpeed();
    }
}
