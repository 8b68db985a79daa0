<?xml version="1.0" encoding="UTF-8"?>
<model>
	<class>
		<label>产品</label>
		<property name="id" dataType="String" primary="true" length="32"><label>编号</label></property>
		<property name="name" dataType="String" length="100" required="true"><label>名称</label></property>
		<property name="code" dataType="String" length="20" unique="true"><label>代码</label></property>
		<property name="stock" dataType="Integer"><label>库存</label></property>
		<property name="serial" dataType="Long"><label>序列号</label></property>
		<property name="price" dataType="Decimal" length="12" scale="2"><label>价格</label></property>
		<property name="weight" dataType="Double"><label>重量</label></property>
		<property name="created" dataType="DateTime"><label>创建时间</label></property>
		<property name="release_date" dataType="Date"><label>上市日期</label></property>
		<property name="open_time" dataType="Time"><label>开售时间</label></property>
	</class>
</model>
