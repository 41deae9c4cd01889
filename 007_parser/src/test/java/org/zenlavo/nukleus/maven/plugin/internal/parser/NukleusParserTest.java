/*
 * Tests the generated lexer and parser on a small type definition language in three ways. One test
 * walks the parse tree with a visitor and collects names in source order. One walks it with a
 * listener and checks that enter and exit calls nest. One feeds broken inputs and expects syntax
 * errors. Every test goes through parse, which swaps the default error listeners of both lexer and
 * parser for one that appends to the shared errors list, so a test can assert that errors is empty
 * instead of reading console output.
 */
package org.zenlavo.nukleus.maven.plugin.internal.parser;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.junit.Test;

public class NukleusParserTest
{
    /**
     * Sample input with one scope holding a struct, an enum and a union; the struct uses
     * primitives, a sized octets member, a generic list and a type qualified by the scope name, so
     * the first test covers several member forms at once.
     */
    private static final String DEFINITION =
        "scope example\n" +
        "{\n" +
        "    struct Item\n" +
        "    {\n" +
        "        int8 flags;\n" +
        "        uint32 size;\n" +
        "        string name;\n" +
        "        octets[16] id;\n" +
        "        list<int64> offsets;\n" +
        "        example::Color color;\n" +
        "    }\n" +
        "    enum Color { RED, GREEN }\n" +
        "    union Value switch (uint8)\n" +
        "    {\n" +
        "        case 0: int32 number;\n" +
        "        case 1: string[255] text;\n" +
        "    }\n" +
        "}\n";

    /**
     * Filled by the listener built in parse with entries of the form "line:column message"; JUnit
     * makes a new test instance per method, so the list starts empty in each test, and
     * shouldReportSyntaxErrors also clears it between inputs.
     */
    private final List<String> errors = new ArrayList<>();

    @Test
    public void shouldParseDefinitionAndVisitNames()
    {
        NukleusParser.SpecificationContext specification = parse(DEFINITION);
        List<String> names = new ArrayList<>();

        new NukleusBaseVisitor<Void>()
        {
            @Override
            public Void visitScope(
                NukleusParser.ScopeContext ctx)
            {
                names.add("scope " + ctx.ID().getText());
                // visitChildren is what reaches the nested types and their members; without it the
                // scope name would be the only entry collected.
                return visitChildren(ctx);
            }

            @Override
            public Void visitStruct_type(
                NukleusParser.Struct_typeContext ctx)
            {
                names.add("struct " + ctx.ID().getText());
                return visitChildren(ctx);
            }

            @Override
            public Void visitEnum_type(
                NukleusParser.Enum_typeContext ctx)
            {
                names.add("enum " + ctx.ID().getText());
                return visitChildren(ctx);
            }

            @Override
            public Void visitUnion_type(
                NukleusParser.Union_typeContext ctx)
            {
                names.add("union " + ctx.ID().getText());
                return visitChildren(ctx);
            }

            @Override
            public Void visitDeclarator(
                NukleusParser.DeclaratorContext ctx)
            {
                // Returns null without visiting children, since a declarator only adds its name;
                // the collected order therefore follows the source text.
                names.add(ctx.ID().getText());
                return null;
            }
        }.visit(specification);

        assertThat(errors, empty());
        // The expected list shows that the enum constants are not reached as declarators, while
        // the union's member names number and text are.
        assertThat(names, contains("scope example", "struct Item", "flags", "size", "name", "id", "offsets", "color",
            "enum Color", "union Value", "number", "text"));
    }

    @Test
    public void shouldWalkListenerWithNestedEnterAndExit()
    {
        // One struct with two members keeps the expected call sequence short.
        NukleusParser.SpecificationContext specification = parse("scope s { struct A { int8 x; uint16 y; } }");
        List<String> calls = new ArrayList<>();
        // Stack of rule contexts entered but not yet exited; exitEveryRule pops it and compares,
        // so any exit out of order fails the test at once.
        Deque<ParserRuleContext> open = new ArrayDeque<>();

        ParseTreeWalker.DEFAULT.walk(new NukleusBaseListener()
        {
            @Override
            public void enterEveryRule(
                ParserRuleContext ctx)
            {
                open.push(ctx);
            }

            @Override
            public void exitEveryRule(
                ParserRuleContext ctx)
            {
                // == compares identity: the exited context must be the very object most recently
                // entered, which proves strict nesting.
                assertTrue(open.pop() == ctx);
            }

            @Override
            public void enterStruct_type(
                NukleusParser.Struct_typeContext ctx)
            {
                calls.add("enterStruct_type");
            }

            @Override
            public void exitStruct_type(
                NukleusParser.Struct_typeContext ctx)
            {
                calls.add("exitStruct_type");
            }

            @Override
            public void enterMember_list(
                NukleusParser.Member_listContext ctx)
            {
                calls.add("enterMember_list");
            }

            @Override
            public void exitMember_list(
                NukleusParser.Member_listContext ctx)
            {
                calls.add("exitMember_list");
            }

            @Override
            public void enterMember(
                NukleusParser.MemberContext ctx)
            {
                // getText joins the token texts of the declarators, so the member "int8 x;" yields
                // just "x".
                calls.add("enterMember " + ctx.declarators().getText());
            }

            @Override
            public void exitMember(
                NukleusParser.MemberContext ctx)
            {
                calls.add("exitMember " + ctx.declarators().getText());
            }
        }, specification);

        assertThat(errors, empty());
        // An empty stack after the walk means every enter had a matching exit.
        assertThat(open, empty());
        assertThat(calls, contains("enterStruct_type", "enterMember_list", "enterMember x", "exitMember x",
            "enterMember y", "exitMember y", "exitMember_list", "exitStruct_type"));
    }

    @Test
    public void shouldReportSyntaxErrors()
    {
        // Each input has one flaw: a member without its semicolon, a trailing comma in an enum, a
        // negative octets size, a union without a switch clause, and a token after the closing
        // scope.
        String[] invalid =
        {
            "scope s { struct A { int8 x } }",
            "scope s { enum E { A, B, } }",
            "scope s { struct A { octets[-1] x; } }",
            "scope s { union U { case 0: int8 x; } }",
            "scope s { struct A { int8 x; } } trailing",
        };

        for (String text : invalid)
        {
            // Cleared per input so each assertion sees only that input's errors; otherwise errors
            // from the first string would satisfy every later check.
            errors.clear();
            parse(text);
            // The input text is the assertion reason, so a failure names the string that parsed
            // without errors.
            assertThat(text, errors, not(empty()));
        }
    }

    /**
     * Builds a fresh lexer and parser on each call and parses from the specification rule; a tree
     * is still returned when errors occur, because the listener only records them.
     */
    private NukleusParser.SpecificationContext parse(
        String text)
    {
        BaseErrorListener listener = new BaseErrorListener()
        {
            @Override
            public void syntaxError(
                Recognizer<?, ?> recognizer,
                Object offendingSymbol,
                int line,
                int charPositionInLine,
                String msg,
                RecognitionException e)
            {
                errors.add(line + ":" + charPositionInLine + " " + msg);
            }
        };
        NukleusLexer lexer = new NukleusLexer(new ANTLRInputStream(text));
        // The default listeners are removed so errors go only to the list; the same listener
        // instance serves lexer and parser, so token errors and grammar errors both land in
        // errors.
        lexer.removeErrorListeners();
        lexer.addErrorListener(listener);
        NukleusParser parser = new NukleusParser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(listener);
        return parser.specification();
    }
}
