/*
 * Declares the callbacks fired while a tree walker moves depth-first over a Nukleus parse tree,
 * with one enter and one exit method per grammar rule. Unlike the visitor interface, these
 * callbacks return nothing and cannot choose which children are reached, so any result has to be
 * built up in the implementing object's own fields. For each node, ParseTreeWalker calls
 * enterEveryRule and then the rule's enter method, walks all the children, then calls the rule's
 * exit method and finally exitEveryRule. Every callback for a subtree therefore falls between that
 * subtree's enter and exit.
 */
package org.zenlavo.nukleus.maven.plugin.internal.parser;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * No method here has a body, so a class implementing this interface directly must supply every
 * pair below. It must also supply visitTerminal, visitErrorNode, enterEveryRule and exitEveryRule
 * from ParseTreeListener. The nesting order lets state be kept on a stack. If a struct_type node
 * contains a member_list that holds one member, the calls run enterStruct_type, enterMember_list,
 * enterMember, exitMember, exitMember_list, exitStruct_type. Whatever was pushed on enter is
 * therefore on top when the matching exit runs, and both calls of a pair receive the same ctx
 * node.
 */
public interface NukleusListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link NukleusParser#int64_type}.
	 * @param ctx the parse tree
	 */
	void enterInt64_type(@NotNull NukleusParser.Int64_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#int64_type}.
	 * @param ctx the parse tree
	 */
	void exitInt64_type(@NotNull NukleusParser.Int64_typeContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#template_type_spec}.
	 * @param ctx the parse tree
	 */
	void enterTemplate_type_spec(@NotNull NukleusParser.Template_type_specContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#template_type_spec}.
	 * @param ctx the parse tree
	 */
	void exitTemplate_type_spec(@NotNull NukleusParser.Template_type_specContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#case_member}.
	 * @param ctx the parse tree
	 */
	void enterCase_member(@NotNull NukleusParser.Case_memberContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#case_member}.
	 * @param ctx the parse tree
	 */
	void exitCase_member(@NotNull NukleusParser.Case_memberContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#uint16_type}.
	 * @param ctx the parse tree
	 */
	void enterUint16_type(@NotNull NukleusParser.Uint16_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#uint16_type}.
	 * @param ctx the parse tree
	 */
	void exitUint16_type(@NotNull NukleusParser.Uint16_typeContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#integer_type}.
	 * @param ctx the parse tree
	 */
	void enterInteger_type(@NotNull NukleusParser.Integer_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#integer_type}.
	 * @param ctx the parse tree
	 */
	void exitInteger_type(@NotNull NukleusParser.Integer_typeContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#uint8_type}.
	 * @param ctx the parse tree
	 */
	void enterUint8_type(@NotNull NukleusParser.Uint8_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#uint8_type}.
	 * @param ctx the parse tree
	 */
	void exitUint8_type(@NotNull NukleusParser.Uint8_typeContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#positive_int_const}.
	 * @param ctx the parse tree
	 */
	void enterPositive_int_const(@NotNull NukleusParser.Positive_int_constContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#positive_int_const}.
	 * @param ctx the parse tree
	 */
	void exitPositive_int_const(@NotNull NukleusParser.Positive_int_constContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#constr_type_spec}.
	 * @param ctx the parse tree
	 */
	void enterConstr_type_spec(@NotNull NukleusParser.Constr_type_specContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#constr_type_spec}.
	 * @param ctx the parse tree
	 */
	void exitConstr_type_spec(@NotNull NukleusParser.Constr_type_specContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#int_literal}.
	 * @param ctx the parse tree
	 */
	void enterInt_literal(@NotNull NukleusParser.Int_literalContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#int_literal}.
	 * @param ctx the parse tree
	 */
	void exitInt_literal(@NotNull NukleusParser.Int_literalContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#enum_value_non_terminal}.
	 * @param ctx the parse tree
	 */
	void enterEnum_value_non_terminal(@NotNull NukleusParser.Enum_value_non_terminalContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#enum_value_non_terminal}.
	 * @param ctx the parse tree
	 */
	void exitEnum_value_non_terminal(@NotNull NukleusParser.Enum_value_non_terminalContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#string_type}.
	 * @param ctx the parse tree
	 */
	void enterString_type(@NotNull NukleusParser.String_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#string_type}.
	 * @param ctx the parse tree
	 */
	void exitString_type(@NotNull NukleusParser.String_typeContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#uint64_type}.
	 * @param ctx the parse tree
	 */
	void enterUint64_type(@NotNull NukleusParser.Uint64_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#uint64_type}.
	 * @param ctx the parse tree
	 */
	void exitUint64_type(@NotNull NukleusParser.Uint64_typeContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#enum_type}.
	 * @param ctx the parse tree
	 */
	void enterEnum_type(@NotNull NukleusParser.Enum_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#enum_type}.
	 * @param ctx the parse tree
	 */
	void exitEnum_type(@NotNull NukleusParser.Enum_typeContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#type_spec}.
	 * @param ctx the parse tree
	 */
	void enterType_spec(@NotNull NukleusParser.Type_specContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#type_spec}.
	 * @param ctx the parse tree
	 */
	void exitType_spec(@NotNull NukleusParser.Type_specContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#scope}.
	 * @param ctx the parse tree
	 */
	void enterScope(@NotNull NukleusParser.ScopeContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#scope}.
	 * @param ctx the parse tree
	 */
	void exitScope(@NotNull NukleusParser.ScopeContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#member_list}.
	 * @param ctx the parse tree
	 */
	void enterMember_list(@NotNull NukleusParser.Member_listContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#member_list}.
	 * @param ctx the parse tree
	 */
	void exitMember_list(@NotNull NukleusParser.Member_listContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#member}.
	 * @param ctx the parse tree
	 */
	void enterMember(@NotNull NukleusParser.MemberContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#member}.
	 * @param ctx the parse tree
	 */
	void exitMember(@NotNull NukleusParser.MemberContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#definition}.
	 * @param ctx the parse tree
	 */
	void enterDefinition(@NotNull NukleusParser.DefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#definition}.
	 * @param ctx the parse tree
	 */
	void exitDefinition(@NotNull NukleusParser.DefinitionContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#scoped_name}.
	 * @param ctx the parse tree
	 */
	void enterScoped_name(@NotNull NukleusParser.Scoped_nameContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#scoped_name}.
	 * @param ctx the parse tree
	 */
	void exitScoped_name(@NotNull NukleusParser.Scoped_nameContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#type_decl}.
	 * @param ctx the parse tree
	 */
	void enterType_decl(@NotNull NukleusParser.Type_declContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#type_decl}.
	 * @param ctx the parse tree
	 */
	void exitType_decl(@NotNull NukleusParser.Type_declContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#enum_values}.
	 * @param ctx the parse tree
	 */
	void enterEnum_values(@NotNull NukleusParser.Enum_valuesContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#enum_values}.
	 * @param ctx the parse tree
	 */
	void exitEnum_values(@NotNull NukleusParser.Enum_valuesContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#union_type}.
	 * @param ctx the parse tree
	 */
	void enterUnion_type(@NotNull NukleusParser.Union_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#union_type}.
	 * @param ctx the parse tree
	 */
	void exitUnion_type(@NotNull NukleusParser.Union_typeContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#enum_value_terminal}.
	 * @param ctx the parse tree
	 */
	void enterEnum_value_terminal(@NotNull NukleusParser.Enum_value_terminalContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#enum_value_terminal}.
	 * @param ctx the parse tree
	 */
	void exitEnum_value_terminal(@NotNull NukleusParser.Enum_value_terminalContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#enum_value}.
	 * @param ctx the parse tree
	 */
	void enterEnum_value(@NotNull NukleusParser.Enum_valueContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#enum_value}.
	 * @param ctx the parse tree
	 */
	void exitEnum_value(@NotNull NukleusParser.Enum_valueContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#specification}.
	 * @param ctx the parse tree
	 */
	void enterSpecification(@NotNull NukleusParser.SpecificationContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#specification}.
	 * @param ctx the parse tree
	 */
	void exitSpecification(@NotNull NukleusParser.SpecificationContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#declarator}.
	 * @param ctx the parse tree
	 */
	void enterDeclarator(@NotNull NukleusParser.DeclaratorContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#declarator}.
	 * @param ctx the parse tree
	 */
	void exitDeclarator(@NotNull NukleusParser.DeclaratorContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#type_declarator}.
	 * @param ctx the parse tree
	 */
	void enterType_declarator(@NotNull NukleusParser.Type_declaratorContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#type_declarator}.
	 * @param ctx the parse tree
	 */
	void exitType_declarator(@NotNull NukleusParser.Type_declaratorContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#case_list}.
	 * @param ctx the parse tree
	 */
	void enterCase_list(@NotNull NukleusParser.Case_listContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#case_list}.
	 * @param ctx the parse tree
	 */
	void exitCase_list(@NotNull NukleusParser.Case_listContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#list_type}.
	 * @param ctx the parse tree
	 */
	void enterList_type(@NotNull NukleusParser.List_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#list_type}.
	 * @param ctx the parse tree
	 */
	void exitList_type(@NotNull NukleusParser.List_typeContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#int16_type}.
	 * @param ctx the parse tree
	 */
	void enterInt16_type(@NotNull NukleusParser.Int16_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#int16_type}.
	 * @param ctx the parse tree
	 */
	void exitInt16_type(@NotNull NukleusParser.Int16_typeContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#declarators}.
	 * @param ctx the parse tree
	 */
	void enterDeclarators(@NotNull NukleusParser.DeclaratorsContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#declarators}.
	 * @param ctx the parse tree
	 */
	void exitDeclarators(@NotNull NukleusParser.DeclaratorsContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#int8_type}.
	 * @param ctx the parse tree
	 */
	void enterInt8_type(@NotNull NukleusParser.Int8_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#int8_type}.
	 * @param ctx the parse tree
	 */
	void exitInt8_type(@NotNull NukleusParser.Int8_typeContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#uint32_type}.
	 * @param ctx the parse tree
	 */
	void enterUint32_type(@NotNull NukleusParser.Uint32_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#uint32_type}.
	 * @param ctx the parse tree
	 */
	void exitUint32_type(@NotNull NukleusParser.Uint32_typeContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#struct_type}.
	 * @param ctx the parse tree
	 */
	void enterStruct_type(@NotNull NukleusParser.Struct_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#struct_type}.
	 * @param ctx the parse tree
	 */
	void exitStruct_type(@NotNull NukleusParser.Struct_typeContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#base_type_spec}.
	 * @param ctx the parse tree
	 */
	void enterBase_type_spec(@NotNull NukleusParser.Base_type_specContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#base_type_spec}.
	 * @param ctx the parse tree
	 */
	void exitBase_type_spec(@NotNull NukleusParser.Base_type_specContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#simple_type_spec}.
	 * @param ctx the parse tree
	 */
	void enterSimple_type_spec(@NotNull NukleusParser.Simple_type_specContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#simple_type_spec}.
	 * @param ctx the parse tree
	 */
	void exitSimple_type_spec(@NotNull NukleusParser.Simple_type_specContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#int32_type}.
	 * @param ctx the parse tree
	 */
	void enterInt32_type(@NotNull NukleusParser.Int32_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#int32_type}.
	 * @param ctx the parse tree
	 */
	void exitInt32_type(@NotNull NukleusParser.Int32_typeContext ctx);

	/**
	 * Enter a parse tree produced by {@link NukleusParser#octets_type}.
	 * @param ctx the parse tree
	 */
	void enterOctets_type(@NotNull NukleusParser.Octets_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link NukleusParser#octets_type}.
	 * @param ctx the parse tree
	 */
	void exitOctets_type(@NotNull NukleusParser.Octets_typeContext ctx);
}
