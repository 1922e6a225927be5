/*
 * Lists the kinds of input a skill field can declare.
 */
package ai.dalravex.companion.runtime

enum class SkillInputType {
  Text,
  MultilineText,
  Select,
  Checkbox,
  Number,
  SharedContent,
}
