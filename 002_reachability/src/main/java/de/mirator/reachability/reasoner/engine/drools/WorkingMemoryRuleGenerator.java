package de.mirator.reachability.reasoner.engine.drools;

import de.mirator.reachability.enumeration.ReachabilityGroup;
import de.mirator.reachability.enumeration.ReachabilityStatus;
import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;
import de.mirator.reachability.util.EnumerationUtil;
import de.mirator.reachability.util.OutputUtil;
import de.mirator.reachability.util.ProjectUtil;
import de.mirator.reachability.util.XMLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A class for compiling a rule base using the Drools syntax
 * out of an XML file containing translation instructions
 *
 * @see         ReachabilityGroup
 * @see         ReasonerDimension
 * @see         ReachabilityStatus
 *
 */
public class WorkingMemoryRuleGenerator {
   private List<String> packageName = new ArrayList<String>();
   private List<String> imports     = new ArrayList<String>();
   private List<String> globals     = new ArrayList<String>();
   private List<String> rules       = new ArrayList<String>();
   
   /**
    * The constructor creates a rule base according to the given 
    * translation file.
    * 
    * @param sourceFile Translation file in XML format
    */
   public WorkingMemoryRuleGenerator(String sourceFile) {
      // All loaders below query this one document, each under its own part of /configuration.
      Document properties = XMLUtil.loadDocument(sourceFile);
      
      // Block for generation feedback
      info("","","##########################################");
      info("","","### Starting creation of new rule base ###");
      info("","","# Sourcefile: '"+sourceFile+"'");

      // Defines the package name, which is always "rule.base.calcResult"
      droolsPackageName("rule.base.calcResult");
      
      // Add imports
      info("","","##Start adding imports");
      loadImports(properties);
      
      // Add globals
      info("","","##Start writing globals");
      // These names are referenced by the generated rule actions, so renaming them here breaks
      // every generated rule.
      String[][] theGlobals = new String[][]{ 
            new String[]{"DroolsBasedEngine",     "REASONER"},
            new String[]{"java.lang.Long",        "ACCESS_KEY"}
      };
      droolsGlobal(theGlobals);
      
      // Add loading instructions to rule "Default"
      info("","","##Start adding loading instructions to rule \"Default\"");
      // The loading rule is emitted before the detection rules, which extend it through the group
      // rules.
      loadDefaultRule(properties);
      
      // Create detection and calculation rules
      info("","","##Start generating rules");
      loadDetectionRules(properties);
      
      // Block for generation feedback
      info("","","### Creation process ended... everything's done ###");
      info("","","###################################################");
   }
   
   private void loadImports(Document properties) {
      String[] defaultImports = new String[]{
            "de.mirator.reachability.sensor.SensorData",
            "de.mirator.reachability.reasoner.engine.DroolsBasedEngine",
            "de.mirator.reachability.reasoner.enumeration.ReasonerDimension",
            "de.mirator.reachability.enumeration.ReachabilityGroup",
            "de.mirator.reachability.enumeration.ReachabilityStatus",
      };
      // Add imports of /configuration/imports/import
      // Our XPath query
      String xImports = "/configuration/imports/import";
      // The variable which takes the found classes
      List<String> theImports = new ArrayList<String>(Arrays.asList(defaultImports));
      // An "instruction" counter for more information if an error occurs
      int c = 0;
      // Evaluate every element found by the xImports query
      for(Element importElement : XMLUtil.elementListByXPath(properties, xImports)) { ++c;
         String instruction = "Import instruction #"+c;
         
         String clazz = importElement.getTextContent();
         String pakkage = importElement.getAttribute("package");
         // If the package="..." wasn't set, let's use the sensor enumeration package.
         if(pakkage.isEmpty()) pakkage = "de.mirator.reachability.sensor.enumeration";
         
         // Only classes that can be resolved are imported. Unresolvable ones are reported and left
         // out, so the rule base still compiles without them.
         if(ProjectUtil.classExists(pakkage+"."+clazz))
            theImports .add(pakkage+"."+clazz);
         else
            error("#!"+instruction,xImports,"Unable to import class '"+pakkage+"."+clazz+"'. Reason: Class could not be found");
      }
      // Finally add the found, valid imports to Drools
      droolsImport(theImports);
   }

   private void loadDefaultRule(Document properties) {
      // Our XPath query
      String xDeclarations = "/configuration/declarations/load";
      // The variable which takes the declarations as noted by user
      List<String> declarations = new ArrayList<String>();
      // A list of all already defined variables.
      // The keys contain the variable, values the xml instructions loading them
      // So this mem var can be used for matching and further information at the same time
      Map<String,Integer> declared = new HashMap<String,Integer>();
      // An "instruction" counter for more information if an error occurs
      int c = 0;

      // Evaluate every element found by xDeclarations query
      for(Element loadElement : XMLUtil.elementListByXPath(properties, xDeclarations)) { ++c;
         String instruction = "Loading Instruction #"+c;

         String variable = loadElement.getAttribute("variable");
         String dimension = loadElement.getAttribute("dimension");
         String droolsCode  = loadElement. getTextContent();

         // Filtering out variables which can't handled because attributes are empty/wrong
         // because variable is empty AND dimension is empty? -> discard declaration
         if(variable.isEmpty() && dimension.isEmpty()) {
            error("#!"+instruction,xDeclarations, "Unable to translate instruction. Attributes 'variable' and 'dimension' are missing or empty.");
         } else
         // Because dimension is not empty ...
         // Is variable empty the variable takes the sames name as the dimension.
         if(variable.isEmpty()) {
            // With only a dimension given, for example dimension "X", the variable becomes "$X".
            variable = "$"+dimension;
            info("#!"+instruction,xDeclarations,"Attribute 'variable' is missing or empty. It has been automatically set to'"+variable+"' by dimension attribute.");
         }

         // If dimension is empty ... report it
         if(dimension.isEmpty()) {
            error("#!"+instruction,xDeclarations,"Unable to translate instruction for variable: '"+variable+"'.  Attribute 'dimension' is missing or empty.");
         } else
         // Because dimension is not empty it has to be defined ...
         if(!EnumerationUtil.contains(ReasonerDimension.class, dimension)) {
            error("#!"+instruction,xDeclarations,"Unable to translate instruction for variable: '"+variable+"'. Value '"+dimension+"' of attribute 'dimension' is not defined.");
            // Clearing the dimension stops this declaration from being added below, while still
            // letting the duplicate check run.
            dimension = "";
         }
         
         // Variable already defined ...
         if(declared.containsKey(variable)) {
            error("#!"+instruction,xDeclarations,"Unable to translate instruction for variable: '"+variable+"'. A variable with the same name has been declared before by loading instruction #"+declared.get(variable));
            // Clearing the variable drops the duplicate. The first declaration with that name is
            // kept.
            variable = "";
         }
         
         // If everything's okay we're ready to go
         if(!variable.isEmpty() && !dimension.isEmpty()) {
            // Text content of the load element replaces the generated SensorData pattern; the
            // variable binding is still prefixed.
            if(!droolsCode.isEmpty()) {
               // The rule code is directly in the xml tag
               declarations.add(variable+": "+droolsCode);
            } else {
               // Default code, aka generated by dimension, etc.
               declarations.add(variable+": SensorData( dimension == ReasonerDimension."+dimension+" )");
            }
            
            info("# "+instruction,xDeclarations,"Added loading declaration for "+variable);
            // The stored instruction number is the one quoted in later duplicate messages.
            declared.put(variable, c);
         }
      }

      droolsMetaRules(declarations);
   }
   
   @SuppressWarnings("unchecked")
   private void loadDetectionRules(Document properties) {	      
      String pBase = "/configuration/rules";
      
      // Loop groups
      for(ReachabilityGroup group : ReachabilityGroup.values()) {
         // The group's enum name goes straight into the attribute predicate. The XML names must
         // match the enum constants exactly.
         String pGroup = pBase+"/group[@name='"+group+"']";
         
         // Add default base rules
         droolsGroupRule(group);
         
         // Loop states
         for(ReachabilityStatus status : ReachabilityStatus.values()) {
            // Conditions
            List<String> conds               = new ArrayList<String>();
            // if there is a code tag the whole code in this tag will replace the rule code
            boolean      fullReplace         = false;
            // XPath query of state
            String pStatus    = pGroup+"/state[@name='"+status+"']";
            // Find elements with query
            List<Element> defState = XMLUtil.elementListByXPath(properties, pStatus);
            if(defState.size() > 0) {
               
               // Add global condition for all rules sub nodes with this dimension
               String pCond = pStatus+"/condition"; // XPath query of tree of conditional nodes      
               // Find elements with query
               List<Element> defConds = XMLUtil.elementListByXPath(properties, pCond);
               
               if(defConds.size() > 0) {
                  // The instruction counter
                  int c = 0;
                  for(Element condition : defConds) {
                     // XPath positions start at 1, so the counter is pre-incremented to address
                     // the first condition as condition[1].
                     String pCurCond = pCond+"["+(++c)+"]";
                     // A condition that translates to nothing is left out; kept, it would leave the
                     // rule without a condition of its own.
                     String cond = getCondition(properties,condition,pCurCond);
                     if(!cond.isEmpty()) conds.add(cond);
                  }
               }
                  
               // Check if code nodes are defined, if so use them directly
               NodeList codes = defState.get(0).getElementsByTagName("code");
               // Code nodes count only when no condition nodes produced anything. Their lines then
               // replace the whole rule body, with no generated when/then or status action.
               if(conds.isEmpty() && codes.getLength() > 0) {
                  List<String> codeLines = getPlainCodeLines(codes,"Rule state node",pStatus+"/code");
                  if(!codeLines.isEmpty()) {
                     conds.addAll(codeLines);
                     fullReplace = true;
                  }
               }
               
               // Just in case, we also check if multiple rule tags were used with same dimension
               // and state, only the first one is used
               if(defState.size() > 1)
                  info("#!Rule state node",pStatus,"Too many definitions with same dimension and state ("+defState.size()+"). All but the first ignored!");
            }                  

            // A state with no usable conditions still gets a rule, but "eval(false)" keeps it from
            // ever firing. Every group therefore always has one rule per status.
            if(conds.isEmpty()) conds.add("eval(false)");
            droolsRule(group, status, conds.toArray(new String[conds.size()]), fullReplace);
         }
      }
   }
   
   @SuppressWarnings("unchecked")
   private String getCondition(Document properties,Element node, String xPath) {
      String result = "";

      // If it is a negation, a key exists and holds the value true
      boolean isNeg = node.hasAttribute("isNegation") && node.getAttribute("isNegation").equals("true");
      boolean code  = node.getNodeName().equals("code");
            
      // Helper
      int elmCount   = 0; // element counter for instruction
      int    c       = 0;
      String levelType = null;  
      
      // Now get all the children on this level (children of node) with any node name
      String pChilds = xPath+"/*";
      // Find elements with query
      List<Element> childs = XMLUtil.elementListByXPath(properties, pChilds);
      // The first child fixes the type of this level. Later children of the same type are joined,
      // and children of another type are reported and skipped.
      for(Element child : childs) {
         String type = child.getNodeName();

         c++; // level counter
         
         // Is it a condition, alternative or a legacy code node?
         if(levelType == null) {
            if(type.equals("condition") || type.equals("alternative") || type.equals("code")) {
               levelType = type;
            } else {
               error("#!Evaluating conditional expression",xPath+"/"+type,"Conditional type '"+type+"' invalid. Expected 'condition', 'alternative' or 'code'");
               // An unknown first child type abandons the whole level with an empty result, not
               // just the one child.
               return "";
            }
            elmCount = 1; // element counter for instruction
            
            // Get code for this element
            result += getCondition(properties, child, xPath+"/"+type+"["+elmCount+"]");
         } else
         // All following child of node 'node' must be the same as levelType
         if(type.equals(levelType)) {
            // If level type is "alternative" add a "OR" between the elements
            // If level type is "condition" add an "AND" between the elements
            switch(levelType) {
               // Alternatives are joined with "or" and conditions with "and". For example, two
               // conditions A and B give "A and B", which is wrapped to "(A and B)" further down.
               case   "alternative": result += " or ";
                                     break;
               case   "condition":   result += " and ";
                                     break;
               // A level of code nodes keeps only the first one; the return happens before any
               // separator is added.
               case "code": // only one code section per element childs is possible
            	            return result;
            }
            
            elmCount++; // element counter for instruction
            result += getCondition(properties,child, xPath+"/"+type+"["+elmCount+"]");
         } else {
            error("#!Evaluating conditional expression",xPath+"/"+type,"Conditional type '"+type+"' unexpected. Only one type will be excepted per level. The expected conditional type of this level is '"+levelType+"'");
         }
      }
      // If no childs, we want the current node (it's something different like a value tag)
      if(c == 0) {
         if(node.getTagName().equals("code"))
            result = getPlainCodeLine(node,"Rule condition",xPath);
         else
            result = getSingleCondition(node,"Rule condition",xPath);
      }

      // Single instruction may not be wrapped in parentheses or negated
      // if there a exactly one instruction (which may also consist of a complex 
      // instruction chain) it can't be changed
      // Note: nodes of type "code" are not regulated by this and passed through unchanged
      if(elmCount > 1 && !code)
         result = "("+result+")";
      
      // If value of attribute 'isNegation' of node is set to "true", add negation on the beginning
      if(isNeg && !code)
         result = "not "+result;
      return result;
   }

   private String getSingleCondition(Element node, String instruction, String xPath) {
      String condition = "";
      
      String dimension = node.getAttribute("dimension");
      String value     = node.getAttribute("value");
      String content   = node.getTextContent();
      
      // The value of the dimension attribute must be a defined value of the ReasonerDimension enumeration
      // if set
      if(!dimension.isEmpty() && !EnumerationUtil.contains(ReasonerDimension.class, dimension)) {
         error("#!"+instruction,xPath,"Dimension '"+dimension+"' for condition is undefined.");
         // Clearing an undefined dimension makes the condition fall through to "eval(false)"
         // unless text content is present.
         dimension = "";
      }

      // If the tag content isn't empty it will simply used as condition,
      // everything else is ignored
      if(!content.isEmpty()) {
         // Text content wins over the dimension and value attributes, even when those are set.
         condition = content;
      } else
      // If no text content was given at least a dimension and a (numeric or dimension) value are required 
      if(!dimension.isEmpty() && !value.isEmpty()) {
         // Check if the string value can be casted as double
         // If it can't be casted, it must be a value which exists in an enumeration
         try {
            // A numeric value is used as it stands. For example, value "3" gives "value == 3",
            // while value "X.Y" gives "value == (double) X.Y.ordinal()".
            Double.valueOf(value);
         } catch (NumberFormatException e) {
            // Give the value to a static cast in form of: (double) "VALUE".ordinal(), for example:
            // (double) SmartphoneNetworkType.WIFI.ordinal()
            value = "(double) "+value+".ordinal()";
         }
         condition = "SensorData(dimension == ReasonerDimension."+dimension+", value == "+value+")";
      } else
         // default must return false
         condition = "eval(false)";
      
      return condition;
   }
   
   private String getPlainCodeLine(Element code, String instruction, String xPath) {
      String codeLine = code.getTextContent();
      String result = null;
      int    more   = 1;
      // The first line is returned even if it is blank, and the number of lines is only reported.
      // Empty text splits into a single empty line, so the result is "" and no warning is given.
      for(String line : codeLine.split("\\r?\\n")) {
         if(result == null)
            result = line;
         else
            more++;
      }
      if(more > 1)
         info("#!"+instruction,xPath,"Too many lines in \"code\" element ("+more+"). All but the first ignored!");
      return result;
   }
   
   private List<String> getPlainCodeLines(NodeList codes, String instruction, String xPath) {
      String codeLine = codes.item(0).getTextContent();
      List<String> result = new ArrayList<String>();

      // Blank lines are dropped and the others are trimmed, so the list can be empty. The caller
      // then keeps the "eval(false)" default.
      for(String line : codeLine.split("\\r?\\n"))
         if(!line.trim().isEmpty())
            result.add(line.trim());
      if(codes.getLength() > 1)
         info("#!"+instruction,xPath,"Too many \"code\" elements ("+codes.getLength()+"). All but the first ignored!");
      return result;
   }
   
   /***
    * Drools code helper methods, AKA programming by hand
    */
   private void droolsPackageName(String thePackageName) {
      info("","","# Set drools package name to: "+thePackageName);
      packageName.add("package "+thePackageName);
   }
   
   private void droolsImport(List<String> clazzes) {
      for(String clazz : clazzes)
         droolsImport(clazz);
   }
   
   private void droolsImport(String clazz) {
      info("","","# Add class import: '"+clazz+"'");
      imports.add("import "+clazz);
   }
   
   private void droolsGlobal(String[][] pairs)  {
      for(String[] pair : pairs)
         droolsGlobal(pair[0],pair[1]);
   }
   
   private void droolsGlobal(String type,String name)  {
      info("","","# Add global '"+name+"' of type '"+type+"'");
      globals.add("global "+type+" "+name+";");
   }
   
   private List<String> droolsComment(String[] comments) {
      return droolsComment(comments,new ArrayList<String>());
   }
   
   private List<String> droolsComment(String[] comments, List<String> lines) {
      List<String> result = lines;
      for(String comment : comments)
          result = droolsComment(comment,lines);
      return result;
   }

   private List<String> droolsComment(String comment, List<String> lines) {
      List<String> result = lines;
      result.add("// "+comment);
      return result;
   }
   
   private void droolsMetaRules(List<String> loads) {
      droolsMetaRules(loads.toArray(new String[loads.size()]));
   }
   
   private void droolsMetaRules(String[] loads) {
      String marker = "        ###LOADS###";
      // "enabled false" keeps this rule from running by itself. It only supplies the loaded
      // patterns to the rules that extend it.
      String[] code = new String[]{
         "// **************** DEFAULT LOADING RULE *******************************************",
         "rule \"Default\"",
         "    enabled false",
         "    when",
         marker,
         "    then",
         "end",
         ""
      };
      List<String> codelines = new ArrayList<String>();
      for(String line : code) {
         if(line.equals(marker)) {
            // Splitting the marker on its trimmed text leaves only its leading spaces, so each
            // inserted load gets the same indent as the marker (eight spaces here).
            String leadingSpaces = marker.split(marker.trim())[0];
            for(String load : loads)
               codelines.add(leadingSpaces+load);
         } else {
            codelines.add(line);
         }
      }
      
      droolsAddRuleLine(codelines);
   }
   
   private void droolsGroupRule(ReachabilityGroup group) {
      String[] code = new String[]{
            "// **************** DETERMINE REACHABILITY FOR "+group.toString().toUpperCase()+" GROUP ***************************",
            "rule \"Default "+group+"\" extends \"Default\"",
            "    enabled false",
            "    when",
            "    then",
            "end",
            ""
      };
      droolsAddRuleLine(code);
   }

   private void droolsRule(ReachabilityGroup group, ReachabilityStatus status, String[] conditions, boolean fullReplace) {
      info("","","# Added rule '"+group+" "+status+"'");
      List<String>   code = new ArrayList<String>();
      String marker = "        ###CONDITIONS###";
      if(fullReplace) {
         code.add("rule \""+group+" "+status+"\" extends \"Default "+group+"\"");
         code.add(marker);        
         code.add("end");
         code.add("");
      } else {
         code.add("rule \""+group+" "+status+"\" extends \"Default "+group+"\"");
         code.add("    when");
         code.add(marker);
         code.add("    then");
         // The action uses the globals REASONER and ACCESS_KEY. These names must match the ones
         // declared in the constructor.
         code.add("        REASONER.setReachabilityStatus(ReachabilityGroup."+group+", "+"ReachabilityStatus."+status+", "+"ACCESS_KEY);");
         code.add("end");
         code.add("");
      }

      List<String> codelines = new ArrayList<String>();
      for(String line : code) {
         if(line.equals(marker)) {
            // Same trick as the loading rule: the part of the marker before "###CONDITIONS###" is
            // the indent given to every condition line.
            String leadingSpaces = marker.split(marker.trim())[0];
            for(String condition : conditions)
               codelines.add(leadingSpaces+condition);
         } else {
            codelines.add(line);
         }
      }
      droolsAddRuleLine(codelines);
   }
   
   /* add rule helper */
   private void droolsAddRuleLine(String[] code) {
      for(String line : code)
         rules.add(line);
   }
   
   private void droolsAddRuleLine(List<String> code) {
      for(String line : code)
         rules.add(line);
   }

   private String droolsLines(List<String> lines) {
      String result = "";
      for(String line : lines)
         result += line+"\n";
      return result;
   }
   
   private String droolsConcatParts(String[] parts) {
      String result = "";
      for(String part : parts)
         result += part+"\n";
      return result;
   }

   private void info(String instruction,String xPath,String message) {
      String infoMsg = buildMsg(instruction,xPath,message);
      // Calls with all three parts empty produce no output at all.
      if(!infoMsg.isEmpty()) OutputUtil.info(infoMsg);
   }

   private void error(String instruction,String xPath,String message) {
      String errorMsg = buildMsg(instruction,xPath,message);
      if(!errorMsg.isEmpty()) OutputUtil.error(errorMsg);
   }
   
   private String buildMsg(String instruction, String xPath, String message) {
      // Message builder
      String msg = "";
      
      // Instruction section
      if(instruction != null && !instruction.isEmpty())
         msg += instruction.trim()+": ";

      // Error Message section
      if(message != null && !message.isEmpty()) {
         msg += message.trim();
         // A period is added only if the message lacks one, so an XPath that follows always starts
         // a new sentence.
         if(!message.trim().endsWith(".")) {
            msg += ". ";
         } else {
            msg += " ";
         }
      }

      // XPath section
      if(xPath != null && !xPath.isEmpty())
         msg += "Using xpath: '"+xPath+"'.";
      
      return msg;
   }
   
   /**
    * The toString returns the already created rule base in Drools syntax
    */
   @Override
   public final String toString() {
      // Create the output
      Date date = new Date(System.currentTimeMillis());
      
      String[] hcomment = new String[] {
         "-----------------------------------------------------------------",
         "Autogenerated JBoss Drools rule base",
         "  Purpose:      Determining the current reachability status",
         "  Generated by: ReachabilityAgent",
         "  Version:      2013.42",
         "  Author:       Alex Example <alex@mail.example>",
         "  Institute:    HAW Hamburg - Hochschule für angewandte Wissenschaften",
         "  Generated at: "+date.toString(),
         "-----------------------------------------------------------------"
      };
      String headComment    = droolsLines(droolsComment(hcomment));
      String packageNameArea = droolsLines(packageName);
      String importsArea    = droolsLines(imports);
      String globalsArea    = droolsLines(globals);
      String rulesArea      = droolsLines(rules);
      
      // Order matters for Drools: package, then imports, globals and rules. Each part ends with
      // its own line break, and the added one leaves a blank line between sections.
      String[] parts = new String[]{
            headComment,
            packageNameArea,
            importsArea,
            globalsArea,
            rulesArea
      };
      
      return droolsConcatParts(parts);
   }
}
