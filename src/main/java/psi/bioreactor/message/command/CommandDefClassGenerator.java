/*
 * Writes Java source with short constants for command definitions, and is run from main through
 * generateAll. For each manifest, processManifest calls generate twice, once for a class of
 * command ids and once for a class of answer ids. generate opens the output file and calls
 * generateInt, which recurses into included sets before writing the set's own definitions. Two
 * sets are passed along every call, one of visited set names and one of constant names already
 * written, so includes and constant names do not repeat within one file.
 */
package psi.bioreactor.message.command;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import psi.bioreactor.core.command.CommandDef;

/** Generates wrapper classes for commands manifest file. */
public class CommandDefClassGenerator extends CommandDefGenerator {
    
    public static void main(String[] args) throws IOException {
        CommandDefClassGenerator gen = new CommandDefClassGenerator();
        gen.generateAll();
    }

    @Override
    protected void processManifest(CommandDefSet manifest) throws IOException {
        // Each call builds fresh name sets, so a constant name used in the Commands class may be
        // reused in the Answers class.
        generate(manifest, true);
        generate(manifest, false);
    }

    private void generate(CommandDefSet defs, boolean isCmd) throws IOException {
        Set<String> uniqueNames = new HashSet<>();
        Set<String> uniqueDefs = new HashSet<>();

        String idName = isCmd ? "Commands" : "Answers";             
        String className = defs.getName() + idName;
        className = CommandDef.normalize(className);

        // The path is relative to the working directory, and the class name from above is also the
        // file name, as Java requires for a public class.
        String fileName = "./src/main/java/psi/bioreactor/message/command/gen/" + className + ".java";

        // The merged set joins core, userland and this manifest, and is passed on only for the
        // Javadoc text of each definition.
        CommandDefSet manifest = new CommandDefSet();
        manifest.add(CommandDefs.coreSet());
        manifest.add(CommandDefs.userlandSet());
        manifest.add(defs);

        try (Writer writer = new BufferedWriter(new FileWriter(fileName))) {
            writer.append("package psi.bioreactor.message.command.gen;\n\n");
            writer.append("// THIS FILE WAS GENERATED.\n\n");
            writer.append("public final class " + className + " {\n");
            writer.append("    // definitions\n");

            generateInt(defs, manifest, isCmd, writer, uniqueDefs, uniqueNames);
        
            writer.append("}\n");
        }
    }
    
    private void generateInt(CommandDefSet defs, CommandDefSet manifest, boolean isCmd, 
                             Writer writer, Set<String> uniqueDefs, Set<String> uniqueNames) throws IOException {
        if (defs==null) {
            return;
        }
        
        // Marking the set before walking its includes means a set that includes itself, directly
        // or through a cycle, is not entered again.
        uniqueDefs.add(defs.getName());
                
        for (CommandDefSet include : defs.includes()) {
            String incName = include.getName();
            if (!uniqueDefs.contains(incName)) {
                writer.append("\n");
                writer.append("    //---------------------------------------------------\n");
                writer.append("    // Include ").append(incName).append("\n");
                writer.append("    //---------------------------------------------------\n");
            
                generateInt(include, manifest, isCmd, writer, uniqueDefs, uniqueNames);
                
                writer.append("    //---------------------------------------------------\n");
                writer.append("    // End include\n");
                writer.append("    //---------------------------------------------------\n");
            }
        }
        
        Collection<CommandDef> sorted = asSortedList(defs.definitions(), cmp);
        // count is local to each call, so the blank line between constants is decided per set and
        // not across includes.
        int count = 0;
        for (CommandDef def : sorted) {
            if (def.isCmd() != isCmd) {
                continue;
            }

            String name = CommandDef.convertToDefName(def.getName());
            String uniqueName = name;
            // On a clash the id is appended, so a second definition converting to N with id 12
            // becomes N_12; if that is also taken, only a comment is written and no constant.
            if (uniqueNames.contains(uniqueName)) {
                // if duplicity detect, add cmd ID
                uniqueName = name + "_" + def.getId();
                
                if (uniqueNames.contains(uniqueName)) {
                    // here is not way out...
                    writer.append("    /* SEVERE DUPLICITY PROBLEM: ").
                        append(def.toJavadocString(manifest)).append(" */\n");
                    continue;
                }
            }
            
            if (count!=0) {
                writer.append("\n");
            }
            writer.append("    /** ").append(def.toJavadocString(manifest)).append(" */\n");
            
            uniqueNames.add(uniqueName);
            writer.append("    public static final short ").
                append(uniqueName).
                append(" = ").
                append(Short.toString(def.getId())).
                append(";\n");

            count++;
        }
    }
}
