/*
 * Holds a rooted tree of values and renders it as indented text. A Tree creates its root Node, and
 * each Node added through addChild records its parent and takes the parent's tree, with children
 * kept in insertion order.
 */
package be.dradenia.psb.haplotypeReconstruction.time;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@SuppressWarnings("rawtypes")
class Tree<T> {
    private Node<T> root;
 
    public Tree(T rootData) {
        root = new Node<T>(rootData,this);
    }
 
    public Node<T> getRoot() {
    	return root;
	}

    public StringBuilder print() {
    	return print(root, 0);
	}

	/**
	 * Each level indents by eight spaces and every child line gets four more, so a child of the
	 * root starts with 12 spaces. A line reading Evolved Into comes before the children of any
	 * node that has them.
	 */
	public static StringBuilder print(Node node, int level) {
		StringBuilder sb = new StringBuilder();
		StringBuilder levelTabs = new StringBuilder();
		for (int i = 0; i < level; i++) {
			levelTabs.append("    ").append("    ");
		}
		sb.append(levelTabs).append(node.data);
		if (CollectionUtils.isNotEmpty(node.children)) {
			sb.append("\n").append(levelTabs).append("    ").append("Evolved Into");
			for (Object child : node.children) {
				sb.append("\n").append("    ").append(print((Node) child, level + 1));
			}
			return sb;
		} else {
			return sb;
		}
	}

    Node<T> addChild(Node<T> nparent,T child) {
    	return nparent.addChild(child);
    }
  
 
    public static class Node<T> {
    	private Tree<T> tree;
        private T data;
        private Node<T> parent;
        private List<Node<T>> children;
 
        private Node(T data,Tree<T> tree) {
            this.data = data;
            this.parent = null;
            this.tree  = tree;
        }
 
        public List<Node<T>> getChildren() {
            return children;
        }

		Node(T data,Node<T> parent) {
            this.data = data;
            this.parent = parent;
            this.tree =  parent.tree;
        }
         
        Node<T> addChild(T data) {
        	// The child list is created on the first addChild, so getChildren returns null for a
        	// leaf.
        	if(children == null){
        		children = new ArrayList<Node<T>>();
        	}
            Node<T> node = new Node<T>(data, this);
            children.add(node);
            return node;
        }
      
        @Override
		public String toString() {
			return data.toString();
		}
    }
  
}
