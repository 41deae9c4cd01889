/*
 * The type-definition language: a file holds scopes, a scope holds definitions (nested scopes,
 * structs, unions, enums and typedefs), and members are typed with the integer types, octets,
 * strings, lists or a (scoped) name of another type. For example:
 *
 *   scope example
 *   {
 *       enum Color { RED, GREEN, BLUE }
 *
 *       struct Item
 *       {
 *           int64 id;
 *           string[255] name;
 *           octets[16] uuid;
 *           list<uint32> sizes;
 *           example::Color color;
 *       }
 *
 *       union Value switch (uint8)
 *       {
 *           case 0: int32 number;
 *           case 1: string text;
 *       }
 *   }
 */
grammar Nukleus;

specification
    : scope+ EOF
    ;

scope
    : KW_SCOPE ID LEFT_BRACE definition* RIGHT_BRACE
    ;

definition
    : type_decl
    | scope
    ;

type_decl
    : KW_TYPEDEF type_declarator SEMICOLON
    | constr_type_spec
    ;

type_declarator
    : type_spec declarators
    ;

type_spec
    : simple_type_spec
    | constr_type_spec
    ;

simple_type_spec
    : base_type_spec
    | template_type_spec
    | scoped_name
    ;

base_type_spec
    : integer_type
    ;

constr_type_spec
    : struct_type
    | union_type
    | enum_type
    ;

template_type_spec
    : list_type
    | string_type
    | octets_type
    ;

scoped_name
    : ID ( DOUBLE_COLON ID )*
    ;

declarators
    : declarator ( COMMA declarator )*
    ;

declarator
    : ID
    ;

struct_type
    : KW_STRUCT ID LEFT_BRACE member_list RIGHT_BRACE
    ;

member_list
    : member*
    ;

member
    : type_spec declarators SEMICOLON
    ;

union_type
    : KW_UNION ID KW_SWITCH LEFT_PAREN uint8_type RIGHT_PAREN LEFT_BRACE case_list RIGHT_BRACE
    ;

case_list
    : case_member+
    ;

case_member
    : KW_CASE int_literal COLON member
    ;

enum_type
    : KW_ENUM ID LEFT_BRACE enum_values RIGHT_BRACE
    ;

enum_values
    : enum_value_non_terminal* enum_value_terminal
    ;

enum_value_non_terminal
    : enum_value COMMA
    ;

enum_value_terminal
    : enum_value
    ;

enum_value
    : ID
    ;

list_type
    : KW_LIST LEFT_ANG_BRACKET simple_type_spec RIGHT_ANG_BRACKET
    ;

string_type
    : KW_STRING ( LEFT_SQUARE_BRACKET positive_int_const RIGHT_SQUARE_BRACKET )?
    ;

octets_type
    : KW_OCTETS ( LEFT_SQUARE_BRACKET positive_int_const RIGHT_SQUARE_BRACKET )?
    ;

integer_type
    : int8_type
    | int16_type
    | int32_type
    | int64_type
    | uint8_type
    | uint16_type
    | uint32_type
    | uint64_type
    ;

int8_type
    : KW_INT8
    ;

int16_type
    : KW_INT16
    ;

int32_type
    : KW_INT32
    ;

int64_type
    : KW_INT64
    ;

uint8_type
    : KW_UINT8
    ;

uint16_type
    : KW_UINT16
    ;

uint32_type
    : KW_UINT32
    ;

uint64_type
    : KW_UINT64
    ;

int_literal
    : MINUS? ( DECIMAL_LITERAL | HEX_LITERAL )
    ;

positive_int_const
    : DECIMAL_LITERAL
    | HEX_LITERAL
    ;

KW_SCOPE : 'scope' ;
KW_TYPEDEF : 'typedef' ;
KW_STRUCT : 'struct' ;
KW_UNION : 'union' ;
KW_SWITCH : 'switch' ;
KW_CASE : 'case' ;
KW_ENUM : 'enum' ;
KW_LIST : 'list' ;
KW_STRING : 'string' ;
KW_OCTETS : 'octets' ;
KW_INT8 : 'int8' ;
KW_INT16 : 'int16' ;
KW_INT32 : 'int32' ;
KW_INT64 : 'int64' ;
KW_UINT8 : 'uint8' ;
KW_UINT16 : 'uint16' ;
KW_UINT32 : 'uint32' ;
KW_UINT64 : 'uint64' ;

LEFT_BRACE : '{' ;
RIGHT_BRACE : '}' ;
LEFT_PAREN : '(' ;
RIGHT_PAREN : ')' ;
LEFT_SQUARE_BRACKET : '[' ;
RIGHT_SQUARE_BRACKET : ']' ;
LEFT_ANG_BRACKET : '<' ;
RIGHT_ANG_BRACKET : '>' ;
DOUBLE_COLON : '::' ;
COLON : ':' ;
SEMICOLON : ';' ;
COMMA : ',' ;
MINUS : '-' ;

HEX_LITERAL : '0' [xX] [0-9a-fA-F]+ ;
DECIMAL_LITERAL : '0' | [1-9] [0-9]* ;
ID : [a-zA-Z_] [a-zA-Z0-9_]* ;

WS : [ \t\r\n\f]+ -> skip ;
LINE_COMMENT : '//' ~[\r\n]* -> skip ;
COMMENT : '/*' .*? '*/' -> skip ;
