/*
 * Parses a definition file given on the command line with the type-definition language's parser
 * and prints each type it defines (struct, union, enum, typedef) with its scoped name.
 */
package org.zenlavo.nukleus.examples;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.antlr.v4.runtime.ANTLRFileStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.zenlavo.nukleus.maven.plugin.internal.parser.NukleusBaseListener;
import org.zenlavo.nukleus.maven.plugin.internal.parser.NukleusLexer;
import org.zenlavo.nukleus.maven.plugin.internal.parser.NukleusParser;

public final class ParserExample
{
    public static void main(
        String[] args) throws IOException
    {
        // args[0] must name a readable file: with no argument this throws, and a missing file
        // fails with IOException.
        NukleusLexer lexer = new NukleusLexer(new ANTLRFileStream(args[0]));
        NukleusParser parser = new NukleusParser(new CommonTokenStream(lexer));
        // ANTLR reports syntax errors to its error listener and recovers, so parsing returns
        // normally and the error count has to be checked afterwards.
        NukleusParser.SpecificationContext specification = parser.specification();
        if (parser.getNumberOfSyntaxErrors() != 0)
        {
            System.out.format("%s: %d syntax error(s)%n", args[0], parser.getNumberOfSyntaxErrors());
            // Exits before the walk, so nothing is printed from a tree built with errors.
            System.exit(1);
        }

        // Stack of enclosing scope names, used to build the scoped name of each type printed.
        Deque<String> scopes = new ArrayDeque<>();
        // The walker visits depth-first, calling enter before a node's children and exit after
        // them, so scopes holds exactly the scopes enclosing the current node.
        ParseTreeWalker.DEFAULT.walk(new NukleusBaseListener()
        {
            @Override
            public void enterScope(
                NukleusParser.ScopeContext ctx)
            {
                scopes.addLast(ctx.ID().getText());
            }

            @Override
            public void exitScope(
                NukleusParser.ScopeContext ctx)
            {
                // Pairs with the addLast in enterScope; exits come in reverse order of entries, so
                // the innermost scope is removed.
                scopes.removeLast();
            }

            @Override
            public void enterType_decl(
                NukleusParser.Type_declContext ctx)
            {
                // Only typedef declarations print here; struct, union and enum names come from
                // their own enter callbacks.
                if (ctx.KW_TYPEDEF() != null)
                {
                    // One typedef can declare several names, and each one is printed.
                    for (NukleusParser.DeclaratorContext declarator : ctx.type_declarator().declarators().declarator())
                    {
                        print("typedef", declarator.ID().getText());
                    }
                }
            }

            @Override
            public void enterStruct_type(
                NukleusParser.Struct_typeContext ctx)
            {
                print("struct", ctx.ID().getText());
            }

            @Override
            public void enterUnion_type(
                NukleusParser.Union_typeContext ctx)
            {
                print("union", ctx.ID().getText());
            }

            @Override
            public void enterEnum_type(
                NukleusParser.Enum_typeContext ctx)
            {
                print("enum", ctx.ID().getText());
            }

            private void print(
                String kind,
                String name)
            {
                // For example, scopes [core, types] and struct Frame print "struct
                // core::types::Frame", with the kind padded to 7 characters; at top level the join
                // gives an empty string, so the line shows "::Frame".
                System.out.format("%-7s %s::%s%n", kind, String.join("::", scopes), name);
            }
        }, specification);
    }

    private ParserExample()
    {
    }
}
