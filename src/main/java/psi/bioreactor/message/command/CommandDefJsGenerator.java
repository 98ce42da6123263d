/*
 * Writes one JavaScript file per manifest whose name starts with an upper-case letter. Each
 * command definition becomes a function that forwards its arguments to cmd under the definition's
 * own name. generate opens the file and calls generateInt, which, like the Java class generator,
 * recurses into includes once per set name, sorts definitions by id and resolves clashing names by
 * adding the id. Only commands are written and answers are skipped. Names for functions and
 * parameters pass through convertToJsName.
 */
package psi.bioreactor.message.command;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.command.CommandParam;

/** Generates JavaScript for testing purposes commands manifest file. */
public class CommandDefJsGenerator extends CommandDefGenerator {
    
    public static void main(String[] args) throws IOException {
        CommandDefJsGenerator gen = new CommandDefJsGenerator();
        gen.generateAll();
    }

    @Override
    protected void processManifest(CommandDefSet manifest) throws IOException {
        // Manifests whose name starts with a lower-case letter get no file.
        if (Character.isUpperCase(manifest.getName().charAt(0))) {
            generate(manifest);
        }
    }
    
    /**
     * Drops each character that is neither a letter nor a digit and upper-cases the next kept one,
     * so set-temp value becomes setTempValue, and a leading separator capitalises the first
     * letter. The few listed JavaScript keywords then get an underscore prefix, so return becomes
     * _return.
     */
    private static String convertToJsName(String name) {
        StringBuilder bld = new StringBuilder();
        boolean upper = false;
        for (char ch : name.toCharArray()) {
            if (!Character.isLetter(ch) && !Character.isDigit(ch)) {
                upper = true;
                continue;
            }
            if (upper) {
                ch = Character.toUpperCase(ch);
                upper = false;
            }
            bld.append(ch);
        }
        String str = bld.toString();
        switch (str) {
        case "function":
        case "var":
        case "package":
        case "case":
        case "return":
            str = "_" + str;
            break;
        }
        return str;
    }

    private void generate(CommandDefSet defs) throws IOException {
        Set<String> uniqueNames = new HashSet<>();
        Set<String> uniqueDefs = new HashSet<>();

        // Relative to the working directory; the folder is made when missing.
        String fileName = "automated-tests/src/devices/" + CommandDef.normalize(defs.getName()) + ".js";
        new File(fileName).getParentFile().mkdirs();

        // The merged set is passed on only for the Javadoc text of each definition.
        CommandDefSet manifest = new CommandDefSet();
        manifest.add(CommandDefs.coreSet());
        manifest.add(CommandDefs.userlandSet());
        manifest.add(defs);

        try (Writer writer = new BufferedWriter(new FileWriter(fileName))) {
            writer.append("// THIS FILE WAS GENERATED.\n\n");

            generateInt(defs, manifest, writer, uniqueDefs, uniqueNames);
        }
    }

    private void generateInt(CommandDefSet defs, CommandDefSet manifest,
                             Writer writer, Set<String> uniqueDefs, Set<String> uniqueNames) throws IOException {
        if (defs==null) {
            return;
        }
        
        // Adding the name before visiting includes stops an include cycle from re-entering this
        // set.
        uniqueDefs.add(defs.getName());
                
        for (CommandDefSet include : defs.includes()) {
            String incName = include.getName();
            if (!uniqueDefs.contains(incName)) {
                writer.append("\n");
                writer.append("//---------------------------------------------------\n");
                writer.append("// Include " + incName + "\n");
                writer.append("//---------------------------------------------------\n");
            
                generateInt(include, manifest, writer, uniqueDefs, uniqueNames);
                
                writer.append("//---------------------------------------------------\n");
                writer.append("// End include\n");
                writer.append("//---------------------------------------------------\n");
            }
        }

        Collection<CommandDef> sorted = asSortedList(defs.definitions(), cmp);
        // count is per call, so the blank-line separator only applies between functions of the
        // same set.
        int count = 0;
        for (CommandDef def : sorted) {
            if (!def.isCmd()) {
                continue;
            }

            String name = convertToJsName(def.getName());
            String uniqueName = name;
            // A clash appends the id, so N becomes N_12 for id 12; if that is also taken, a
            // comment replaces the function.
            if (uniqueNames.contains(uniqueName)) {
                // if duplicity detect, add cmd ID
                uniqueName = name + "_" + def.getId();
                
                if (uniqueNames.contains(uniqueName)) {
                    // here is not way out...
                    writer.append("/* SEVERE DUPLICITY PROBLEM: ").
                        append(def.toJavadocString(manifest)).append(" */\n");
                    continue;
                }
            }
            
            if (count!=0) {
                writer.append("\n");
            }
            writer.append("/** " + def.toJavadocString(manifest) + " */\n");
            
            uniqueNames.add(uniqueName);
            // The parameter list and the forwarded arguments use the same converted names in the
            // same order, so each argument reaches cmd in the position the definition lists it.
            writer.append("function ").append(uniqueName).append("(");
            boolean first = true;
            for (CommandParam par : def.paramTypes()) {
                if (first) {
                    first = false;
                } else {
                    writer.append(", ");
                }
                writer.append(convertToJsName(par.getName()));
            }
            writer.append(") {\n");
            // The unconverted definition name is written inside quotes, so cmd receives the
            // manifest spelling rather than the JavaScript identifier.
            writer.append("    return cmd(\"").append(def.getName()).append("\"");
            for (CommandParam par : def.paramTypes()) {
                writer.append(", ");
                writer.append(convertToJsName(par.getName()));
            }
            writer.append(");\n");
            writer.append("}\n");

            count++;
        }
    }
}
