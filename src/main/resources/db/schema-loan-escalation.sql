-- The escalation flag of a loan and of a loaned asset (cleared when the loan is extended), and who returned an asset.
ALTER TABLE LoanResources ADD COLUMN IF NOT EXISTS ISESCALATED BOOLEAN DEFAULT FALSE, ADD COLUMN IF NOT EXISTS RETURNEDBY BIGINT;
ALTER TABLE Loan ADD COLUMN IF NOT EXISTS ISESCALATED BOOLEAN DEFAULT FALSE;
