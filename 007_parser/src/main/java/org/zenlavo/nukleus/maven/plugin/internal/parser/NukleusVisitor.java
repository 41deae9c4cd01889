/*
 * Declares one typed visit method per Nukleus grammar rule, so a caller can compute a value of
 * type T for each kind of parse-tree node. Traversal is left to the implementer. A method decides
 * which children to visit, in what order, and how to combine what they return, and it may skip a
 * subtree entirely. NukleusBaseVisitor implements every method by descending into the children, so
 * extending it lets a subclass override only the rules it needs.
 */
package org.zenlavo.nukleus.maven.plugin.internal.parser;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * Calls normally arrive through ParseTreeVisitor.visit, which hands the node to its accept method
 * to dispatch to the method for that node's rule. Each method name pairs with the context class it
 * takes. A rule name changed in one place therefore needs the same change here, in
 * NukleusBaseVisitor and in every subclass override. A class implementing this directly also owes
 * visitChildren, visitTerminal and visitErrorNode from ParseTreeVisitor.
 */
public interface NukleusVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link NukleusParser#int64_type}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInt64_type(@NotNull NukleusParser.Int64_typeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#template_type_spec}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTemplate_type_spec(@NotNull NukleusParser.Template_type_specContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#case_member}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCase_member(@NotNull NukleusParser.Case_memberContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#uint16_type}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUint16_type(@NotNull NukleusParser.Uint16_typeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#integer_type}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInteger_type(@NotNull NukleusParser.Integer_typeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#uint8_type}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUint8_type(@NotNull NukleusParser.Uint8_typeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#positive_int_const}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPositive_int_const(@NotNull NukleusParser.Positive_int_constContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#constr_type_spec}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConstr_type_spec(@NotNull NukleusParser.Constr_type_specContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#int_literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInt_literal(@NotNull NukleusParser.Int_literalContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#enum_value_non_terminal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnum_value_non_terminal(@NotNull NukleusParser.Enum_value_non_terminalContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#string_type}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitString_type(@NotNull NukleusParser.String_typeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#uint64_type}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUint64_type(@NotNull NukleusParser.Uint64_typeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#enum_type}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnum_type(@NotNull NukleusParser.Enum_typeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#type_spec}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitType_spec(@NotNull NukleusParser.Type_specContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#scope}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitScope(@NotNull NukleusParser.ScopeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#member_list}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMember_list(@NotNull NukleusParser.Member_listContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#member}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMember(@NotNull NukleusParser.MemberContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#definition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDefinition(@NotNull NukleusParser.DefinitionContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#scoped_name}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitScoped_name(@NotNull NukleusParser.Scoped_nameContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#type_decl}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitType_decl(@NotNull NukleusParser.Type_declContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#enum_values}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnum_values(@NotNull NukleusParser.Enum_valuesContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#union_type}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnion_type(@NotNull NukleusParser.Union_typeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#enum_value_terminal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnum_value_terminal(@NotNull NukleusParser.Enum_value_terminalContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#enum_value}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnum_value(@NotNull NukleusParser.Enum_valueContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#specification}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSpecification(@NotNull NukleusParser.SpecificationContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#declarator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDeclarator(@NotNull NukleusParser.DeclaratorContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#type_declarator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitType_declarator(@NotNull NukleusParser.Type_declaratorContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#case_list}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCase_list(@NotNull NukleusParser.Case_listContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#list_type}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitList_type(@NotNull NukleusParser.List_typeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#int16_type}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInt16_type(@NotNull NukleusParser.Int16_typeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#declarators}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDeclarators(@NotNull NukleusParser.DeclaratorsContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#int8_type}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInt8_type(@NotNull NukleusParser.Int8_typeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#uint32_type}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUint32_type(@NotNull NukleusParser.Uint32_typeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#struct_type}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStruct_type(@NotNull NukleusParser.Struct_typeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#base_type_spec}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBase_type_spec(@NotNull NukleusParser.Base_type_specContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#simple_type_spec}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSimple_type_spec(@NotNull NukleusParser.Simple_type_specContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#int32_type}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInt32_type(@NotNull NukleusParser.Int32_typeContext ctx);

	/**
	 * Visit a parse tree produced by {@link NukleusParser#octets_type}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOctets_type(@NotNull NukleusParser.Octets_typeContext ctx);
}
