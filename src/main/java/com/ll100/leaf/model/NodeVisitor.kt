package com.ll100.leaf.model

/**
 * One method per concrete node class, named after it. Each does nothing here, so a visitor
 * overrides only the nodes it handles and decides itself whether to walk the children.
 */
open class NodeVisitor {
    open fun visitTableCellNode(node: TableCellNode) {}
    open fun visitDividerNode(node: DividerNode) {}
    open fun visitHeaderNode(node: HeaderNode) {}
    open fun visitGroupNode(node: GroupNode) {}
    open fun visitInlineGroupNode(node: InlineGroupNode) {}
    open fun visitInputGroupElement(node: InputGroupElement) {}
    open fun visitInputNode(node: InputNode) {}
    open fun visitTableNode(node: TableNode) {}
    open fun visitSectionNode(node: SectionNode) {}
    open fun visitBulletListNode(node: BulletListNode) {}
    open fun visitNodeContainer(node: NodeContainer) {}
    open fun visitParentNode(node: ParentNode) {}
    open fun visitRubyContent(node: RubyContent) {}
    open fun visitDetailsNode(node: DetailsNode) {}
    open fun visitTableRowNode(node: TableRowNode) {}
    open fun visitParagraphNode(node: ParagraphNode) {}
    open fun visitTextNode(node: TextNode) {}
    open fun visitImageNode(node: ImageNode) {}
    open fun visitListItemNode(node: ListItemNode) {}
    open fun visitOrderedListNode(node: OrderedListNode) {}
}
