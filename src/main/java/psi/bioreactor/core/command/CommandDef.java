/*
 * Describes one bioreactor command or answer: its numeric id, name, manifest, description, typed
 * parameters and the ids of the answers it returns. A definition is read from XML through JAXB or
 * exchanged as a ParMap packet through serialize and deserialize. toHtml renders it as a tooltip
 * or as Javadoc text and looks up each returned answer through an ICommandProvider. For modifying
 * commands, the "!" marker is kept out of the stored name and added back only when the name is
 * written to XML.
 */
package psi.bioreactor.core.command;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"nameMod", "id", "description", "paramTypes", "returns"})
@XmlRootElement(name = CommandDef.JAXB_NAME)
public class CommandDef implements PacketSerializable {
    
    // Matches the first character of the text, or a '-', '_' or '/' together with the character
    // after it; normalize upper-cases each match.
    protected static final Pattern NORM_PATTERN = Pattern.compile("(?:^|[-_/]).");
    public static final String JAXB_NAME = "def";
    // Shared empty array that paramTypes() returns when none are set, so callers can loop without
    // a null check.
    private static final CommandParam[] NO_PARAMS = new CommandParam[] {};
    
    @XmlAttribute
    private short id;
    // Not bound to XML; it is set only through setManifest or deserialize.
    private String manifest;
    private String name;
    // Not bound to XML, so an unmarshalled definition stays false until setCmd is called.
    private boolean isCmd;
    private boolean isMod; //name starts with "!" or "set-"
    @XmlElement(name = "descr")
    private String description;
    @XmlElement(name = "param")
    CommandParam[] paramTypes;
    @XmlElement(name = "return")
    private int[] returns;
    // HTML from the first tooltip rendering, which later tooltip calls reuse; nothing ever clears
    // it.
    private String tooltipCached; 

    
    public CommandDef() {} 
   
    
    private CommandDef(int id, String name, boolean isCmd) {
        // Ids above 32767 wrap when cast, so 40000 becomes -25536.
        this.id = (short)id;
        this.isCmd = isCmd;
        parseName(name);
    }
    
    public CommandDef(int id, String name, boolean isCmd, CommandParam[] paramTypes) {
        this(id, name, isCmd);
        this.paramTypes = paramTypes;
    }    
    
    public CommandDef(int id, String name, boolean isCmd, List<CommandParam> paramTypes) {
        this(id, name, isCmd);
        // An empty list gives an empty array, so paramCount() returns 0.
        this.paramTypes = paramTypes.toArray(new CommandParam[]{});
    }     

    private void parseName(String fullName) {
        // Only "!" is removed: "!start" is stored as "start", while "set-temp" keeps its full
        // name; both set isMod.
        isMod = fullName.startsWith("!") || fullName.startsWith("set-");
        if (isMod && fullName.startsWith("!")) name = fullName.substring(1);
        else name = fullName;
    }    

    public boolean isModifying() {
        return isMod;
    }    
    
    public boolean isCmd() {
        return isCmd;
    }

    public void setCmd(boolean b) {
        isCmd = b;
        if (!isCmd) isMod = false; //answers cannot modify
    }     
    
    public short getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    
    // Written as the XML name attribute and paired with setNameMod. For a modifying command (isCmd
    // true) whose name lacks "set-", the "!" is put back, so "start" is written as "!start" and
    // parseName strips it again on reading.
    @XmlAttribute(name = "name")
    private String getNameMod() {
        if (isCmd && isMod && !name.startsWith("set-")) return "!" + name;
        return name;
    }
    
    private void setNameMod(String fullName) {
        parseName(fullName);
    }    
    
    public String getManifest() {
        return manifest;
    }
    
    public void setManifest(String manifest) {
        this.manifest = manifest;
    }
    
    public String getDescription() {
        // Each '|' in the stored text comes back as a newline.
        if (description == null) return null;
        return description.replace('|', '\n');
    }        
    
    public int paramCount() {
        if (paramTypes == null) return 0;
        return paramTypes.length;
    }    
    
    // No null or range check; callers bound idx by paramCount(), because paramTypes may be null.
    public CommandParam getParam(int idx) {
        return paramTypes[idx];
    }    
    
    public CommandParam[] paramTypes() {
        // Returns the stored array itself, not a copy.
        return paramTypes == null ? NO_PARAMS : paramTypes;
    }

    @Override
    public String toString() {
        return getName();
    }
    
    //the cmd def is nicely formatted for a tooltip
    public String toTooltipString(ICommandProvider provider) {
        return toHtml(provider, true);
    }    

    public String toJavadocString(ICommandProvider provider) {
        return toHtml(provider, false);
    }      
    
    private String toHtml(ICommandProvider provider, boolean isTooltip) {
        // Once a tooltip is cached, the provider argument is not consulted again.
        if (isTooltip && tooltipCached != null) return tooltipCached;
        
        // Tooltip lists are indented by 30px, while Javadoc lists are pulled up by one line
        // instead.
        String marginLeft = isTooltip ? "margin-left:30px;" : "";
        String marginTop = isTooltip ?  "margin-top:0;" : "margin-top:-1em;";
        
        StringBuilder bld = new StringBuilder();
        
        bld.append("<b><i>").append(id).append("</i> ");
        bld.append(name).append("</b>");
        
        if (manifest != null) bld.append(" [").append(manifest).append("].");
        
        String descr = description;
        if (descr != null) {
            // Both real newlines and '|' separators become HTML line breaks.
            descr = descr.trim().replace("\n", "<br>").replace("|", "<br>");
            bld.append("<p>").append(descr);
        }
        
        if (paramCount() > 0) {
            bld.append("<p><b>Parameters:</b>");
            bld.append("<ul style=\"list-style-type:none;").append(marginLeft).append(marginTop).append("\">");
            for(CommandParam par : paramTypes()) {
                bld.append("<li>").append(par.getType()).append(" <b>").append(par.getName()).append("</b>");
                descr = par.getDescription();
                if (descr != null) {                    
                    descr = descr.trim().replace("\n", "<br>").replace("|", "<br>");
                    bld.append(" - ").append(descr);
                }
                bld.append("</li>");
            }
            bld.append("</ul>");
        }
        
        if (returns != null) {
            bld.append("<p><b>Returns:</b>");
            bld.append("<ul style=\"list-style-type:none;").append(marginLeft).append(marginTop).append("\">");
            for(int cmdId : returns) {
                CommandDef answerDef = null;                
                if (provider != null) {
                    // If the lookup finds nothing, answerDef stays null and only the numeric id is
                    // listed.
                    answerDef = provider.getDefinitionNoThrow((short)cmdId, false);
                }                
                bld.append("<li><i>").append(cmdId).append("</i>");            
                if (answerDef != null) {
                    // Builds the Javadoc link target: manifest "pump" and answer name "get-speed"
                    // give {@link PumpAnswers#GET_SPEED get-speed}.
                    String className = normalize(answerDef.manifest + "Answers");
                    String defName = convertToDefName(answerDef.getName());
                    bld.append(" <b>");
                    if (isTooltip) bld.append(answerDef.getName());
                    else bld.append("{@link ").append(className).append("#").append(defName).append(" ").append(answerDef.getName()).append("}");
                    bld.append("</b> ");
                } 
                bld.append("</li>");
            }
            bld.append("</ul>");
        }
        
        String html = bld.toString();
        if (isTooltip) tooltipCached = html;
        return html;
    }
    
    
    public static String convertToDefName(String name) {
        // Each '-', '/' or '.' becomes '_' and the rest is upper-cased, so "set-temp/max" gives
        // "SET_TEMP_MAX".
        return name.replaceAll("[-/.]", "_").toUpperCase();
    }
    
    public static String normalize(String text) {
        // Null and empty input are returned unchanged.
        if (text == null || text.length() == 0) return text;

        Matcher matcher = NORM_PATTERN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String repl = matcher.group().toUpperCase();
            // '-' and '/' are dropped while '_' is kept, so "pump-ctrl_x" becomes "PumpCtrl_X".
            if (repl.startsWith("-") || repl.startsWith("/")) repl = repl.substring(1);
            matcher.appendReplacement(result, repl);
        }

        // Copies the text after the last match.
        matcher.appendTail(result);
        return result.toString();
    }    
  
    
    @Override
    public ParBase serialize() {
        ParMap.Builder bld = new ParMap.Builder();
        bld.put("id", id);
        // The name goes out without the "!" prefix; is-mod carries that flag instead.
        bld.put("name", name);
        bld.put("manifest", manifest);
        bld.put("descr", description);
        bld.put("is-cmd", isCmd);
        bld.put("is-mod", isMod);
        bld.put("params", paramTypes);
        bld.put("rets", returns);
        return bld.getMap();
    }

    @Override
    public void deserialize(ParBase data) {
        // id, manifest, name, descr, is-cmd and is-mod are read without checks, while params and
        // rets may be absent or null, which leaves the field null.
        id = data.get("id").getShort();
        manifest = data.get("manifest").getString();
        // The name is taken as it is, without parseName, so isMod comes only from is-mod.
        name = data.get("name").getString();
        description = data.get("descr").getString();
        isCmd = data.get("is-cmd").getBool();
        isMod = data.get("is-mod").getBool();
        paramTypes = null;
        ParBase parsObj = data.get("params");
        if (parsObj != null && !parsObj.isNull()) {
            paramTypes = new CommandParam[parsObj.getArray().length];
            int i = 0;
            for(ParBase it : parsObj.getArray()) {
                paramTypes[i] = new CommandParam();
                paramTypes[i].deserialize(it);
                i++;
            }
        }   
        returns = null;
        ParBase retsObj = data.get("rets");
        if (retsObj != null && !retsObj.isNull()) {
            returns = new int[retsObj.getArray().length];
            int i = 0;
            for(ParBase it : retsObj.getArray()) {
                returns[i] = it.getInt();
                i++;
            }
        }         
    }

}
