-- The table that MainActivity polls: id, phone number, text, flag ('未发' pending, '已发' sent)
CREATE TABLE [sendsms] (
	[id] INT IDENTITY(1,1) PRIMARY KEY,
	[tel] NVARCHAR(50) NOT NULL,
	[msg] NVARCHAR(1000) NOT NULL,
	[flag] NVARCHAR(10) NOT NULL DEFAULT '未发'
);
