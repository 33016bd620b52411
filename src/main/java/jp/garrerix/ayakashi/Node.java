/*
 * Binary tree node holding an expression string and left and right children.
 */
package jp.garrerix.ayakashi;

class Node
{
	String expression;
	Node left;
	Node right;
}
