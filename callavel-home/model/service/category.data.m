<?xml version="1.0" encoding="UTF-8"?>
<model>
	<class isTree="true">
		<label>产品分类</label>
		<treeOption parent="parent_id" path="path"/>
		<property name="id" dataType="String" primary="true" length="32"><label>编号</label></property>
		<property name="parent_id" dataType="String" length="32"><label>上级分类</label></property>
		<property name="path" dataType="String" length="200"><label>路径</label></property>
		<property name="name" dataType="String" length="100" required="true"><label>名称</label></property>
	</class>
</model>
